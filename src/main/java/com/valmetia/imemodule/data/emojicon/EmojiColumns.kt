package com.valmetia.imemodule.data.emojicon

/**
 * Lays emoji out for a grid that scrolls sideways and fills column by column: each category starts
 * at the top of a new column, the gap before it filled with empty cells.
 */
object EmojiColumns {
    /** An emoji of [category] (its icon); an empty cell has no [value]. */
    data class Cell(val category: Int, val value: String?)

    private const val PORTRAIT_CELL_DP = 40
    private const val LANDSCAPE_CELL_DP = 36
    private const val MIN_ROWS = 3
    private const val MAX_ROWS = 6

    /** How many rows of cells fit a grid [heightDp] tall. */
    fun rows(heightDp: Int, landscape: Boolean): Int =
        (heightDp / if (landscape) LANDSCAPE_CELL_DP else PORTRAIT_CELL_DP).coerceIn(MIN_ROWS, MAX_ROWS)

    fun build(categories: Map<Int, List<String>>, rows: Int): List<Cell> {
        val cells = ArrayList<Cell>()
        categories.forEach { (category, emojis) ->
            emojis.mapTo(cells) { Cell(category, it) }
            val remainder = emojis.size % rows
            if (remainder != 0) repeat(rows - remainder) { cells += Cell(category, null) }
        }
        return cells
    }
}
