package com.valmetia.imemodule.singleton

import android.content.res.Configuration
import android.content.res.Resources
import com.valmetia.imemodule.entity.keyboard.KeyboardDimensionPolicy
import com.valmetia.imemodule.prefs.AppPrefs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Sizes of the keyboard window, worked out from the screen and the keyboard settings. [initData]
 * works them out again after the screen or a setting changed.
 */
class EnvironmentSingleton private constructor() {
    var screenWidth = 0
        private set
    var screenHeight = 0
        private set
    var isLandscape = false
        private set
    var keyboardModeFloat = false
        private set
    /** Keyboard (keys) size in px. */
    var skbWidth = 0
        private set
    var skbHeight = 0
        private set
    /** Candidate area above the keys, in px. */
    var heightForComposingView = 0
        private set
    var heightForCandidates = 0
        private set
    /** The area of the keyboard panels: keys plus candidate area. */
    var inputAreaWidth = 0
        private set
    var inputAreaHeight = 0
        private set
    /** In dp. */
    var candidateTextSize = 0f
        private set
    /** In px. */
    var keyTextSize = 0f
        private set

    init {
        initData()
    }

    fun initData() {
        val resources = Resources.getSystem()
        val metrics = resources.displayMetrics
        val settings = AppPrefs.getInstance().keyboardSetting
        screenWidth = metrics.widthPixels
        screenHeight = metrics.heightPixels
        isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        keyboardModeFloat = settings.keyboardModeFloat.value
        val portraitWidth = min(screenWidth, screenHeight)
        val portraitHeight = max(screenWidth, screenHeight)
        val heightScale = if (isLandscape) settings.keyboardHeightRatioLandscape.value else settings.keyboardHeightRatio.value
        skbWidth = if (keyboardModeFloat) (portraitWidth * FLOAT_WIDTH_RATIO).toInt() else screenWidth
        skbHeight = KeyboardDimensionPolicy.keyboardHeight(portraitWidth, portraitHeight, heightScale, isLandscape, keyboardModeFloat)
        val candidateArea = KeyboardDimensionPolicy.candidateAreaDimensions(
            portraitWidth, portraitHeight, CANDIDATE_HEIGHT_RATIO, isLandscape, keyboardModeFloat,
        )
        heightForComposingView = candidateArea.composingHeight
        heightForCandidates = candidateArea.candidatesHeight
        inputAreaWidth = skbWidth
        inputAreaHeight = skbHeight + candidateArea.totalHeight
        val candidateTextPx = KeyboardDimensionPolicy.candidateTextSizePx(
            candidateArea, settings.candidateTextSize.value, isLandscape, keyboardModeFloat,
        )
        candidateTextSize = candidateTextPx / metrics.density
        // Four rows of keys share the key content height; a label takes about 40% of a row.
        val keyContentHeight = KeyboardDimensionPolicy.keyContentHeight(skbHeight, isLandscape, keyboardModeFloat)
        keyTextSize = (keyContentHeight / KEY_ROWS * KEY_TEXT_RATIO).roundToInt().toFloat()
    }

    companion object {
        private const val FLOAT_WIDTH_RATIO = 0.8f
        private const val CANDIDATE_HEIGHT_RATIO = 0.035f
        private const val KEY_ROWS = 4f
        private const val KEY_TEXT_RATIO = 0.4f

        @Volatile
        private var current: EnvironmentSingleton? = null

        fun getInstance(): EnvironmentSingleton =
            current ?: synchronized(this) { current ?: EnvironmentSingleton().also { current = it } }

        /** The same object as [getInstance], for the callers that read it as a property. */
        @get:JvmName("instance")
        val instance: EnvironmentSingleton get() = getInstance()
    }
}
