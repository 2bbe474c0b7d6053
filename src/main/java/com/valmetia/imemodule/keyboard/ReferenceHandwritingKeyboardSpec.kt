/*
 * Supplies fixed reference-pixel geometry for the handwriting keyboard, with one variant for
 * portrait and one for landscape, and scales it to a real keyboard width. A call to layout picks a
 * variant and builds a Layout, whose checks reject any set of numbers that does not add up.
 * scaledHeight uses the chosen layout's aspect ratio to turn an actual width into a height, and
 * fraction turns a reference measure into a share of a total.
 */
package com.valmetia.imemodule.keyboard

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Reference geometry and paint constants for the handwriting keyboard.
 */
internal object ReferenceHandwritingKeyboardSpec {
    const val DIVIDER_COLOR = 0x1A000000
    const val DARK_DIVIDER_COLOR = 0x24FFFFFF
    const val SYMBOL_TEXT_SIZE = 44f
    const val VISIBLE_SYMBOL_COUNT = 4
    const val PORTRAIT_WIDTH = 1080f
    const val PORTRAIT_HEIGHT = 885f
    const val LANDSCAPE_WIDTH = 2156f
    const val LANDSCAPE_HEIGHT = 452f

    data class Layout(
        val width: Float,
        val height: Float,
        val headerHeight: Float,
        val writingHeight: Float,
        val bottomHeight: Float,
        val topLeftCellWidth: Float,
        val sideCellWidth: Float,
        val sideContentWidth: Float,
        val bottomCells: List<Float>,
        val bottomInsets: List<Insets>,
        val topLeftInsets: Insets,
        val topRightInsets: Insets,
        val sideInsets: Insets,
    ) {
        /**
         * Construction throws IllegalArgumentException unless there are exactly six bottom cells,
         * each with one inset, and the cell widths sum to width and the three bands sum to height.
         * The 0.01 tolerance absorbs float rounding. In portrait, 150+146+146+257+146+235 = 1080
         * and 161+574+150 = 885, so editing any value in layout means rebalancing the others.
         */
        init {
            require(bottomCells.size == 6)
            require(bottomInsets.size == bottomCells.size)
            require(abs(bottomCells.sum() - width) < 0.01f)
            require(abs(headerHeight + writingHeight + bottomHeight - height) < 0.01f)
        }
    }

    data class Insets(val left: Float, val top: Float, val right: Float, val bottom: Float)

    /**
     * Builds a new Layout on every call. The first and last bottom insets have the larger outer
     * side: 32 in landscape and 12 in portrait.
     */
    fun layout(isLandscape: Boolean): Layout {
        return if (isLandscape) Layout(
            width = LANDSCAPE_WIDTH,
            height = LANDSCAPE_HEIGHT,
            headerHeight = 110f,
            writingHeight = 232f,
            bottomHeight = 110f,
            topLeftCellWidth = 160f,
            sideCellWidth = 173f,
            sideContentWidth = 160f,
            bottomCells = listOf(284f, 260f, 260f, 777f, 184f, 391f),
            bottomInsets = listOf(
                Insets(32f, 2f, 8f, 12f),
                Insets(8f, 2f, 8f, 12f),
                Insets(8f, 2f, 8f, 12f),
                Insets(8f, 2f, 8f, 12f),
                Insets(8f, 2f, 8f, 12f),
                Insets(8f, 2f, 32f, 12f),
            ),
            topLeftInsets = Insets(60f, 46f, 0f, 8f),
            topRightInsets = Insets(0f, 36f, 13f, 0f),
            sideInsets = Insets(0f, 0f, 13f, 16f),
        ) else Layout(
            width = PORTRAIT_WIDTH,
            height = PORTRAIT_HEIGHT,
            headerHeight = 161f,
            writingHeight = 574f,
            bottomHeight = 150f,
            topLeftCellWidth = 124f,
            sideCellWidth = 124f,
            sideContentWidth = 100f,
            bottomCells = listOf(150f, 146f, 146f, 257f, 146f, 235f),
            bottomInsets = listOf(
                Insets(12f, 8f, 8f, 12f),
                Insets(8f, 8f, 8f, 12f),
                Insets(8f, 8f, 8f, 12f),
                Insets(8f, 8f, 8f, 12f),
                Insets(8f, 8f, 8f, 12f),
                Insets(8f, 8f, 12f, 12f),
            ),
            topLeftInsets = Insets(24f, 24f, 0f, 0f),
            topRightInsets = Insets(0f, 24f, 24f, 0f),
            sideInsets = Insets(0f, 0f, 24f, 24f),
        )
    }

    /**
     * Keeps the reference aspect ratio. For example, a 720-pixel portrait width gives 720*885/1080
     * = 590. coerceAtLeast(1) returns 1 for zero or tiny widths.
     */
    fun scaledHeight(keyboardWidth: Int, isLandscape: Boolean): Int {
        val spec = layout(isLandscape)
        return (keyboardWidth * spec.height / spec.width).roundToInt().coerceAtLeast(1)
    }

    /**
     * For example, fraction(124f, 1080f) is about 0.1148.
     */
    fun fraction(value: Float, total: Float): Float = value / total
}
