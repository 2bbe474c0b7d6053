/*
 * Decides which keyboard menu entries and full-display key modes are offered, enabled or marked
 * selected, and splits tool panel entries into pages. Every function is a pure lookup over fixed
 * lists, with no shared state.
 */
package com.valmetia.imemodule.prefs.behavior

import com.valmetia.imemodule.manager.InputModeSwitcher

object KeyboardFeatureVisibility {
    /**
     * Equals TOOL_PANEL_COLUMNS times TOOL_PANEL_ROWS (4 × 2), so a page fills the grid.
     */
    const val TOOL_PANEL_PAGE_SIZE = 8
    const val TOOL_PANEL_COLUMNS = 4
    const val TOOL_PANEL_ROWS = 2

    val toolPanelModes = listOf(
        SkbMenuMode.AssistantManagement,
        SkbMenuMode.Emojicon,
        SkbMenuMode.JianFan,
        SkbMenuMode.ClipBoard,
        SkbMenuMode.Phrases,
        SkbMenuMode.SwitchKeyboard,
        SkbMenuMode.KeyboardHeight,
        SkbMenuMode.DarkTheme,
        SkbMenuMode.QwertySwipeSymbols
    )

    val keyboardSelectionModes = listOf(
        SkbMenuMode.PinyinT9,
        SkbMenuMode.Pinyin26Jian,
        SkbMenuMode.PinyinHandWriting
    )

    val supportedFullDisplayKeyModes = listOf(
        FullDisplayKeyMode.SwitchIme,
        FullDisplayKeyMode.SwitchLanguage,
        FullDisplayKeyMode.Clipboard,
        FullDisplayKeyMode.None
    )

    /**
     * chunked leaves the last page short: the nine toolPanelModes give one page of 8 and one of 1,
     * and an empty list gives no pages.
     */
    fun <T> pages(items: List<T>): List<List<T>> = items.chunked(TOOL_PANEL_PAGE_SIZE)

    fun isFeatureEnabled(mode: SkbMenuMode) = when (mode) {
        SkbMenuMode.FloatKeyboard,
        SkbMenuMode.OneHanded -> false
        else -> true
    }

    fun isMenuVisible(mode: SkbMenuMode): Boolean {
        // AddPhrases stays hidden even though isFeatureEnabled reports it as enabled.
        if (mode == SkbMenuMode.AddPhrases) return false
        return isFeatureEnabled(mode)
    }

    fun isKeyboardSelectionSelected(mode: SkbMenuMode, activeLayout: Int): Boolean {
        // Maps the active keyboard layout id to its selection menu entry
        val activeMode = when (activeLayout) {
            InputModeSwitcher.MASK_SKB_LAYOUT_QWERTY_PINYIN -> SkbMenuMode.Pinyin26Jian
            InputModeSwitcher.MASK_SKB_LAYOUT_T9_PINYIN -> SkbMenuMode.PinyinT9
            InputModeSwitcher.MASK_SKB_LAYOUT_HANDWRITING -> SkbMenuMode.PinyinHandWriting
            else -> null
        }
        // An unknown layout id gives null, so no entry matches.
        return mode == activeMode
    }

    fun normalizeFullDisplayKeyMode(mode: FullDisplayKeyMode): FullDisplayKeyMode {
        // Phrases is not in supportedFullDisplayKeyModes, so a stored Phrases value maps to
        // Clipboard.
        return if (mode == FullDisplayKeyMode.Phrases) FullDisplayKeyMode.Clipboard else mode
    }
}
