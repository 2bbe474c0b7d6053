package com.valmetia.imemodule.entity.keyboard

import android.content.res.Configuration

/**
 * The parts of the window configuration the keyboard's size depends on; the input view is rebuilt
 * when it changes.
 */
data class WindowConfigurationSignature(
    val orientation: Int,
    val screenWidthDp: Int,
    val screenHeightDp: Int,
    val smallestScreenWidthDp: Int,
    val densityDpi: Int,
    val isFloating: Boolean,
) {
    companion object {
        fun from(configuration: Configuration, isFloating: Boolean) = WindowConfigurationSignature(
            orientation = configuration.orientation,
            screenWidthDp = configuration.screenWidthDp,
            screenHeightDp = configuration.screenHeightDp,
            smallestScreenWidthDp = configuration.smallestScreenWidthDp,
            densityDpi = configuration.densityDpi,
            isFloating = isFloating,
        )
    }
}
