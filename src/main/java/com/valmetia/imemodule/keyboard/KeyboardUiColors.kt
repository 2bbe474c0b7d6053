package com.valmetia.imemodule.keyboard

import android.graphics.Color

/**
 * 键盘配色：浅色主题下的按键与面板颜色，以及深色主题里主题色之外用到的几种颜色。
 */
object KeyboardUiColors {
    @get:JvmName("lightSurfaceColor")
    val lightSurface: Int = Color.rgb(0xE9, 0xEB, 0xEF)
    val normalKey: Int = Color.WHITE
    val functionKey: Int = Color.rgb(0xC4, 0xC8, 0xD0)
    val functionKeyPressed: Int = Color.rgb(0xA8, 0xAD, 0xB7)
    val normalKeyPressed: Int = Color.rgb(0xD5, 0xD8, 0xDE)
    @get:JvmName("keyTextColor")
    val keyText: Int = Color.rgb(0x1F, 0x23, 0x29)
    val returnKeyBlue: Int = Color.rgb(0x2F, 0x6F, 0xED)
    val darkFunctionKey: Int = Color.rgb(0x4A, 0x4D, 0x53)
    val darkFunctionKeyPressed: Int = Color.rgb(0x5E, 0x62, 0x69)
    val darkSelectedSurface: Int = Color.rgb(0x3A, 0x3D, 0x42)
    val darkPanelLabel: Int = Color.rgb(0xE6, 0xE8, 0xEB)
    val darkSelectionLabel: Int = Color.WHITE

    // VoiceRecordingContainer reads these two in the getter form.
    fun getLightSurface(): Int = lightSurface

    fun getKeyText(): Int = keyText
}
