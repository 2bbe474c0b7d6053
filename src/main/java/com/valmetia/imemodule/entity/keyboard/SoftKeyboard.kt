package com.valmetia.imemodule.entity.keyboard

/**
 * 软键盘：按行排列的按键。[setSkbCoreSize] 按宽度比例把按键铺满给定尺寸，行内不足整行的部分两侧均分。
 */
class SoftKeyboard(
    val layout: Int,
    val mKeyRows: List<List<SoftKey>>,
) {
    var skbCoreWidth = 0
        private set
    var skbCoreHeight = 0
        private set

    /** Shift: 0 off, 1 one-shot (the next letter only), 2 caps lock. */
    var shiftState = 0

    val keys: List<SoftKey> get() = mKeyRows.flatten()

    fun setSkbCoreSize(width: Int, height: Int) {
        skbCoreWidth = width
        skbCoreHeight = height
        if (mKeyRows.isEmpty()) return
        mKeyRows.forEachIndexed { rowIndex, row ->
            val top = height * rowIndex / mKeyRows.size
            val bottom = height * (rowIndex + 1) / mKeyRows.size
            val rowRatio = row.sumOf { it.widthRatio.toDouble() }.toFloat()
            var left = (width * (1f - rowRatio) / 2f).coerceAtLeast(0f)
            row.forEachIndexed { index, key ->
                val right = if (index == row.lastIndex && rowRatio >= 0.999f) width.toFloat() else left + width * key.widthRatio
                // The outer keys of a short row stretch to the edges, so the row has no dead band.
                val hitLeft = if (index == 0) 0 else left.toInt()
                val hitRight = if (index == row.lastIndex) width else right.toInt()
                key.setKeyDimensions(hitLeft, top, hitRight, bottom)
                left = right
            }
        }
        KeyboardGeometryPolicy.apply(
            this,
            horizontalInset = (width * KEY_HORIZONTAL_GAP).toInt(),
            verticalInset = (height / mKeyRows.size * KEY_VERTICAL_GAP).toInt(),
        )
        // The stretched outer keys of a short row keep their keycap at its own width.
        mKeyRows.forEach { row ->
            val rowRatio = row.sumOf { it.widthRatio.toDouble() }.toFloat()
            if (rowRatio < 0.999f && row.isNotEmpty()) {
                val margin = (width * (1f - rowRatio) / 2f).toInt()
                val gap = (width * KEY_HORIZONTAL_GAP).toInt()
                val vertical = (height / mKeyRows.size * KEY_VERTICAL_GAP).toInt()
                row.first().setDrawInsets(margin + gap, vertical, gap, vertical)
                row.last().setDrawInsets(gap, vertical, margin + gap, vertical)
            }
        }
    }

    /** The key whose touch area holds the point, or null. */
    fun mapToKey(x: Int, y: Int): SoftKey? = keys.firstOrNull { it.hitRect.contains(x, y) }

    private companion object {
        const val KEY_HORIZONTAL_GAP = 0.006f
        const val KEY_VERTICAL_GAP = 0.08f
    }
}
