package com.valmetia.imemodule.data.theme

/**
 * Colours of the keyboard. Light themes draw most surfaces from fixed palette values, so the
 * colours here matter mostly for dark themes.
 */
data class Theme(
    val name: String,
    val isDark: Boolean,
    val keyboardColor: Int,
    val keyBackgroundColor: Int,
    @get:JvmName("keyTextColor") val keyTextColor: Int,
    val functionKeyBackgroundColor: Int,
    val functionKeyPressHighlightColor: Int,
    val accentKeyBackgroundColor: Int,
    val accentKeyTextColor: Int,
    val popupBackgroundColor: Int,
) {
    fun getKeyTextColor(): Int = keyTextColor

    companion object {
        val Light = Theme(
            name = "Light",
            isDark = false,
            keyboardColor = 0xFFDFE2E8.toInt(),
            keyBackgroundColor = 0xFFFFFFFF.toInt(),
            keyTextColor = 0xFF202020.toInt(),
            functionKeyBackgroundColor = 0xFFCFD3DA.toInt(),
            functionKeyPressHighlightColor = 0xFFB9BEC7.toInt(),
            accentKeyBackgroundColor = 0xFF2F6BFF.toInt(),
            accentKeyTextColor = 0xFFFFFFFF.toInt(),
            popupBackgroundColor = 0xFFFFFFFF.toInt(),
        )

        val Dark = Theme(
            name = "Dark",
            isDark = true,
            keyboardColor = 0xFF1F1F21.toInt(),
            keyBackgroundColor = 0xFF3A3A3C.toInt(),
            keyTextColor = 0xFFE8E8EA.toInt(),
            functionKeyBackgroundColor = 0xFF2C2C2E.toInt(),
            functionKeyPressHighlightColor = 0xFF4A4A4D.toInt(),
            accentKeyBackgroundColor = 0xFF3D7BFF.toInt(),
            accentKeyTextColor = 0xFFFFFFFF.toInt(),
            popupBackgroundColor = 0xFF48484A.toInt(),
        )
    }
}
