/*
 * Holds number-keyboard symbol metrics in reference pixels measured against a 1080-pixel portrait
 * width. A per-label typography table adjusts how each glyph is sized, stretched and centered.
 * Hit-width lists give the cell widths of the third symbol row and the action row. widthFraction
 * converts any of these widths into a share of the portrait width, and displayText swaps one label
 * for the text actually drawn.
 */
package com.valmetia.imemodule.keyboard

/**
 * Symbol-column geometry and glyph metrics for the number keyboard, in reference pixels.
 */
internal object ReferenceNumberKeyboardSpec {
    const val PORTRAIT_WIDTH_PX = 1080f

    /**
     * Only textSizePx and the vertical offset are required. The defaults leave the glyph
     * unstretched and not shifted horizontally.
     */
    data class SymbolTypography(
        val textSizePx: Float,
        val textScaleX: Float = 1f,
        val visibleCenterOffsetXPx: Float = 0f,
        val visibleCenterOffsetYPx: Float,
    )

    /**
     * Keys are exact strings, so "." and "。" are separate entries. A label with no entry returns
     * null from a map lookup. Look up by the original label, because displayText turns "？" into
     * "?", which is not a key.
     */
    val symbolTypography: Map<String, SymbolTypography> = mapOf(
        "-" to SymbolTypography(textSizePx = 66f, visibleCenterOffsetYPx = 0.5f),
        "/" to SymbolTypography(textSizePx = 65f, textScaleX = 0.80f, visibleCenterOffsetYPx = -1f),
        "：" to SymbolTypography(textSizePx = 55f, visibleCenterOffsetYPx = -0.5f),
        "～" to SymbolTypography(textSizePx = 90f, textScaleX = 1.04f, visibleCenterOffsetYPx = 2f),
        "（" to SymbolTypography(textSizePx = 58f, textScaleX = 1.08f, visibleCenterOffsetYPx = 0.0f),
        "）" to SymbolTypography(textSizePx = 58f, visibleCenterOffsetYPx = 0.0f),
        "…" to SymbolTypography(textSizePx = 53f, textScaleX = 0.94f, visibleCenterOffsetXPx = 0f, visibleCenterOffsetYPx = 18.5f),
        "@" to SymbolTypography(textSizePx = 55f, textScaleX = 0.98f, visibleCenterOffsetYPx = 1f),
        "“" to SymbolTypography(textSizePx = 72f, textScaleX = 0.91f, visibleCenterOffsetYPx = -13f),
        "”" to SymbolTypography(textSizePx = 72f, textScaleX = 0.91f, visibleCenterOffsetYPx = -13.5f),
        "。" to SymbolTypography(textSizePx = 53f, visibleCenterOffsetYPx = 12.5f),
        "，" to SymbolTypography(textSizePx = 68f, visibleCenterOffsetYPx = 12.5f),
        "、" to SymbolTypography(textSizePx = 64f, textScaleX = 1.23f, visibleCenterOffsetYPx = 11f),
        "？" to SymbolTypography(textSizePx = 61f, visibleCenterOffsetYPx = -0.5f),
        "！" to SymbolTypography(textSizePx = 60f, visibleCenterOffsetYPx = 0f),
        "." to SymbolTypography(textSizePx = 53f, visibleCenterOffsetYPx = 19.5f),
    )

    /**
     * Hit widths and horizontal (left to right) insets of the third symbol row.
     */
    val thirdRowHitWidthsPx: List<Float> = listOf(153f, 132f, 125f, 125f, 125f, 125f, 132f, 158f)
    /**
     * Each pair is (left, right) for the cell at the same index in thirdRowHitWidthsPx. Both lists
     * have eight entries and must stay aligned.
     */
    val thirdRowHorizontalInsetsPx: List<Pair<Float, Float>> = listOf(
        8f to 15f,
        16f to 8f,
        8f to 9f,
        8f to 9f,
        8f to 9f,
        8f to 9f,
        8f to 16f,
        16f to 12f,
    )

    /**
     * There are five action-row cells. For example, widthFraction(468f) is about 0.433 of the
     * width.
     */
    val actionRowHitWidthsPx: List<Float> = listOf(160f, 107f, 107f, 468f, 229f)

    /**
     * Only the full-width question mark is replaced. Every other label is returned unchanged.
     */
    fun displayText(label: String): String = if (label == "？") "?" else label

    /**
     * Always divides by the portrait width, whatever the orientation. For example,
     * widthFraction(153f) is about 0.1417.
     */
    fun widthFraction(referencePixels: Float): Float = referencePixels / PORTRAIT_WIDTH_PX
}
