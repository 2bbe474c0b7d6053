package com.valmetia.imemodule.keyboard

/** Assembly-level contract for the extracted number-pad sidebar. */
object NumberPadSidebarSpec {
    const val DIVIDER_COLOR = 0x1A000000
    const val VISIBLE_ROW_COUNT = 4
    const val MAX_SYMBOL_COUNT = 8

    /** Built-in default sidebar symbols. */
    val DEFAULT_SYMBOLS: List<String> = listOf("@", "%", "-", "+", "×", "/", "=", ":")

    /** Legacy default values. */
    val LEGACY_DEFAULT_SYMBOLS: List<String> = listOf("%", "/", "-", "+", "*", "#", "@")

    /** Whether the given symbols match the legacy default list. */
    fun isLegacyDefault(symbols: List<Pair<String, String>>): Boolean {
        // Order matters, and each entry must pair a symbol with itself.
        return symbols == LEGACY_DEFAULT_SYMBOLS.map { it to it }
    }

    /** Reference text size: 44px. */
    const val REFERENCE_TEXT_SIZE_PX = 44f

    /** Text size in user-customized mode: 32px. */
    const val REFERENCE_CUSTOM_TEXT_SIZE_PX = 32f

    /** Icon size in user-customized mode: 42px square. */
    const val REFERENCE_CUSTOM_ICON_SIZE_PX = 42f

    /** Gap between icon and text in user-customized mode: 2px. */
    const val REFERENCE_CUSTOM_ICON_GAP_PX = 2f

    /**
     * Splits the viewport among four rows so the heights sum to it exactly. For example, 402px
     * gives 101, 101, 100 and 100. Later positions repeat this pattern, and a non-positive height
     * gives 0.
     */
    fun rowHeight(viewportHeightPx: Int, position: Int): Int {
        if (viewportHeightPx <= 0) {
            return 0
        }
        val base = viewportHeightPx / VISIBLE_ROW_COUNT
        val remainder = viewportHeightPx % VISIBLE_ROW_COUNT
        // The first `remainder` rows each take one extra pixel.
        return base + if (position.mod(VISIBLE_ROW_COUNT) < remainder) 1 else 0
    }
}
