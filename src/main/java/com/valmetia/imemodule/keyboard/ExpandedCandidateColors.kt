/*
 * Holds the color set for the expanded candidate panel, chosen from a theme; dark themes reuse the
 * theme's own colors, while light themes use fixed keyboard colors.
 */
package com.valmetia.imemodule.keyboard

import android.graphics.Color
import com.valmetia.imemodule.data.theme.Theme

data class ExpandedCandidateColors(
    val surface: Int,
    val candidate: Int,
    val candidatePressed: Int,
    val function: Int,
    val functionPressed: Int,
    val selectedTab: Int,
    val text: Int,
    val divider: Int,
) {
    companion object {
        /**
         * In the dark branch, a pressed candidate shares the function key background and the
         * selected tab matches the candidate, so only a pressed function gets the highlight color.
         */
        fun from(theme: Theme): ExpandedCandidateColors = if (theme.isDark) {
            ExpandedCandidateColors(
                surface = theme.keyboardColor,
                candidate = theme.keyBackgroundColor,
                candidatePressed = theme.functionKeyBackgroundColor,
                function = theme.functionKeyBackgroundColor,
                functionPressed = theme.functionKeyPressHighlightColor,
                selectedTab = theme.keyBackgroundColor,
                text = theme.keyTextColor,
                divider = KeyboardUiColors.darkFunctionKeyPressed,
            )
        } else {
            // The light branch ignores the theme's colors, and candidates are plain white on the
            // light surface.
            ExpandedCandidateColors(
                surface = KeyboardUiColors.lightSurface,
                candidate = Color.WHITE,
                candidatePressed = KeyboardUiColors.normalKey,
                function = KeyboardUiColors.functionKey,
                functionPressed = KeyboardUiColors.functionKeyPressed,
                selectedTab = KeyboardUiColors.normalKey,
                text = KeyboardUiColors.keyText,
                divider = 0xFFC9CDD5.toInt(),
            )
        }
    }
}
