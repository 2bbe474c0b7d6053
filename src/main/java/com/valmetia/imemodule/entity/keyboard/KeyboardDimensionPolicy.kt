/*
 * Converts screen size and user scale settings into pixel sizes for the keyboard, its candidate
 * strip and the strip's menu controls, keeping no state. Docked landscape (landscape and not
 * floating) takes a fraction of portrait height. Every other mode scales fixed sizes laid out for
 * a 1080 px wide portrait screen, with a smaller set for compact foldables. Results of
 * candidateAreaDimensions feed candidateTextSizePx, and candidateMenuIconPaddingPx calls
 * candidateMenuItemSizePx; many results are clamped to at least 1 px, paddings to at least 0.
 */
package com.valmetia.imemodule.entity.keyboard

import kotlin.math.roundToInt

object KeyboardDimensionPolicy {
    const val DEFAULT_PORTRAIT_HEIGHT_SCALE = 0.30f
    const val DEFAULT_LANDSCAPE_HEIGHT_SCALE = 0.50f

    /**
     * Every REFERENCE_* value is a pixel size at this portrait width, so each is multiplied by the
     * real width or height and divided by its reference.
     */
    private const val REFERENCE_PORTRAIT_WIDTH = 1080f
    private const val REFERENCE_PORTRAIT_KEYBOARD_HEIGHT = 628f
    private const val REFERENCE_FOLDABLE_KEYBOARD_HEIGHT = 314f
    private const val REFERENCE_PORTRAIT_BOTTOM_SAFE_AREA = 16f
    private const val REFERENCE_PORTRAIT_CANDIDATE_AREA_HEIGHT = 162f
    private const val REFERENCE_FOLDABLE_CANDIDATE_AREA_HEIGHT = 80f
    private const val DEFAULT_CANDIDATE_HEIGHT_RATIO = 0.035f
    private const val CANDIDATE_TO_COMPOSING_RATIO = 1.9f
    private const val DEFAULT_CANDIDATE_TEXT_SCALE = 55f
    private const val REFERENCE_PORTRAIT_CANDIDATE_TEXT_SIZE = 75f
    private const val REFERENCE_FOLDABLE_CANDIDATE_TEXT_SIZE = 38f
    private const val REFERENCE_PORTRAIT_MENU_ITEM_SIZE = 90f
    private const val REFERENCE_FOLDABLE_MENU_ITEM_SIZE = 45f
    private const val REFERENCE_PORTRAIT_MENU_ICON_SIZE = 64f
    private const val REFERENCE_FOLDABLE_MENU_ICON_SIZE = 32f

    fun keyboardHeight(
        portraitWidth: Int,
        portraitHeight: Int,
        heightScale: Float,
        isLandscape: Boolean,
        isFloating: Boolean,
        isCompactFoldable: Boolean = false,
    ): Int {
        // Docked landscape is a plain fraction of portrait height, truncated: 2400 × 0.50 = 1200.
        if (isLandscape && !isFloating) {
            return (portraitHeight * heightScale).toInt().coerceAtLeast(1)
        }

        val referenceHeight = if (isCompactFoldable) REFERENCE_FOLDABLE_KEYBOARD_HEIGHT else REFERENCE_PORTRAIT_KEYBOARD_HEIGHT
        // Width 1080 gives a base of 628 (314 for foldables); dividing by 0.30 makes that scale
        // the identity, so 0.45 yields 942.
        val baseHeight = portraitWidth * referenceHeight / REFERENCE_PORTRAIT_WIDTH
        return (baseHeight * heightScale / DEFAULT_PORTRAIT_HEIGHT_SCALE).roundToInt().coerceAtLeast(1)
    }

    fun keyContentHeight(
        keyboardHeight: Int,
        isLandscape: Boolean,
        isFloating: Boolean,
    ): Int {
        // Landscape or floating keyboards reserve no bottom strip and return the height unclamped.
        if (isLandscape || isFloating) return keyboardHeight

        // The bottom strip is 16/628 of the height: 628 → 16, leaving 612 for keys.
        val bottomSafeArea = (keyboardHeight * REFERENCE_PORTRAIT_BOTTOM_SAFE_AREA / REFERENCE_PORTRAIT_KEYBOARD_HEIGHT).roundToInt()
        return (keyboardHeight - bottomSafeArea).coerceAtLeast(1)
    }

    fun candidateAreaDimensions(
        portraitWidth: Int,
        portraitHeight: Int,
        candidateHeightRatio: Float,
        isLandscape: Boolean,
        isFloating: Boolean,
        isCompactFoldable: Boolean = false,
    ): CandidateAreaDimensions {
        if (isLandscape && !isFloating) {
            // Docked landscape: 2400 × 0.035 × 55 / 100 = 46.2 → 46 composing, 46 × 1.9 → 87
            // candidates, 46 × 2.9 → 133 total, all truncated.
            val composingHeight = (portraitHeight * candidateHeightRatio * DEFAULT_CANDIDATE_TEXT_SCALE / 100).toInt()
            val candidatesHeight = (composingHeight * CANDIDATE_TO_COMPOSING_RATIO).toInt()
            return CandidateAreaDimensions(
                composingHeight = composingHeight,
                candidatesHeight = candidatesHeight,
                totalHeight = (composingHeight * (CANDIDATE_TO_COMPOSING_RATIO + 1)).toInt(),
            )
        }

        val referenceAreaHeight = if (isCompactFoldable) REFERENCE_FOLDABLE_CANDIDATE_AREA_HEIGHT else REFERENCE_PORTRAIT_CANDIDATE_AREA_HEIGHT
        val baseHeight = portraitWidth * referenceAreaHeight / REFERENCE_PORTRAIT_WIDTH
        // A ratio of 0.035 is the identity here, so width 1080 gives a total of 162 (80 for
        // foldables).
        val scaledHeight = baseHeight * candidateHeightRatio / DEFAULT_CANDIDATE_HEIGHT_RATIO
        val totalHeight = scaledHeight.roundToInt().coerceAtLeast(1)
        // The total is split 1 : 1.9, so 162 / 2.9 = 55.9 → 56 composing and 106 candidates; with
        // a total of 1, both parts still come out as 1.
        val composingHeight = (totalHeight / (CANDIDATE_TO_COMPOSING_RATIO + 1)).roundToInt().coerceAtLeast(1)
        return CandidateAreaDimensions(
            composingHeight = composingHeight,
            candidatesHeight = (totalHeight - composingHeight).coerceAtLeast(1),
            totalHeight = totalHeight,
        )
    }

    fun candidateTextSizePx(
        dimensions: CandidateAreaDimensions,
        candidateTextScale: Int,
        isLandscape: Boolean,
        isFloating: Boolean,
        isCompactFoldable: Boolean = false,
    ): Int {
        if (isLandscape && !isFloating) {
            // Docked landscape scales the candidate row by textScale / 55, so 87 at scale 55 stays
            // 87.
            return (dimensions.candidatesHeight * candidateTextScale / DEFAULT_CANDIDATE_TEXT_SCALE).roundToInt().coerceAtLeast(1)
        }
        val referenceAreaHeight = if (isCompactFoldable) REFERENCE_FOLDABLE_CANDIDATE_AREA_HEIGHT else REFERENCE_PORTRAIT_CANDIDATE_AREA_HEIGHT
        val referenceTextSize = if (isCompactFoldable) REFERENCE_FOLDABLE_CANDIDATE_TEXT_SIZE else REFERENCE_PORTRAIT_CANDIDATE_TEXT_SIZE
        // Other modes: a total of 162 at scale 55 gives 75 px, and a foldable total of 80 gives 38
        // px.
        return (dimensions.totalHeight * referenceTextSize / referenceAreaHeight * candidateTextScale / DEFAULT_CANDIDATE_TEXT_SCALE)
            .roundToInt()
            .coerceAtLeast(1)
    }

    fun candidateMenuItemSizePx(
        candidateAreaHeight: Int,
        isLandscape: Boolean,
        isFloating: Boolean,
        isCompactFoldable: Boolean = false,
    ): Int {
        if (isLandscape && !isFloating) {
            // With a strip height of 133, 133 × 0.8 = 106.4 → 106.
            return (candidateAreaHeight * 0.8f).roundToInt().coerceAtLeast(1)
        }
        val referenceAreaHeight = if (isCompactFoldable) REFERENCE_FOLDABLE_CANDIDATE_AREA_HEIGHT else REFERENCE_PORTRAIT_CANDIDATE_AREA_HEIGHT
        val referenceItemSize = if (isCompactFoldable) REFERENCE_FOLDABLE_MENU_ITEM_SIZE else REFERENCE_PORTRAIT_MENU_ITEM_SIZE
        // 162 → 90 for a standard strip, 80 → 45 for a foldable one.
        return (candidateAreaHeight * referenceItemSize / referenceAreaHeight).roundToInt().coerceAtLeast(1)
    }

    fun candidateMenuIconPaddingPx(
        candidateAreaHeight: Int,
        isLandscape: Boolean,
        isFloating: Boolean,
        isCompactFoldable: Boolean = false,
    ): Int {
        val itemSize = candidateMenuItemSizePx(candidateAreaHeight, isLandscape, isFloating, isCompactFoldable)
        if (isLandscape && !isFloating) {
            // Docked landscape padding is 14% of the strip height, truncated: 133 → 18.
            return (candidateAreaHeight * 0.14f).toInt().coerceAtLeast(0)
        }
        val referenceAreaHeight = if (isCompactFoldable) REFERENCE_FOLDABLE_CANDIDATE_AREA_HEIGHT else REFERENCE_PORTRAIT_CANDIDATE_AREA_HEIGHT
        val referenceIconSize = if (isCompactFoldable) REFERENCE_FOLDABLE_MENU_ICON_SIZE else REFERENCE_PORTRAIT_MENU_ICON_SIZE
        // At 162, the item is 90 and the icon 64, giving a padding of (90 − 64) / 2 = 13 by
        // integer division; the clamp keeps the padding from going negative.
        val iconSize = (candidateAreaHeight * referenceIconSize / referenceAreaHeight).roundToInt()
        return ((itemSize - iconSize) / 2).coerceAtLeast(0)
    }

    fun candidateRightControlPaddingPx(candidateRowHeight: Int): Int {
        // The control is drawn at 64/92 of the row and centred: row 92 → (92 − 64) / 2 = 14.
        val visualControlSize = candidateRowHeight * 64f / 92f
        return ((candidateRowHeight - visualControlSize) / 2f).roundToInt().coerceAtLeast(0)
    }
}
