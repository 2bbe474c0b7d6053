/*
 * Decides whether a candidate snapshot should be shown as the symbol strip, and scales the strip's
 * sizes from reference values set for a keyboard 1080 wide.
 */
package com.valmetia.imemodule.view

import kotlin.math.roundToInt

object CandidateSymbolStripPolicy {
    private const val SYMBOL_CANDIDATE_COMMENT = "📋"
    private const val REFERENCE_KEYBOARD_WIDTH = 1080f
    private const val REFERENCE_MINIMUM_ITEM_WIDTH = 116f
    private const val REFERENCE_BOTTOM_PADDING = 36f

    fun appliesTo(
        snapshot: CandidateUiSnapshot,
        clipboardPreview: String? = null,
    ): Boolean {
        // A single candidate whose text equals the clipboard preview is never shown as a symbol
        // strip.
        if (clipboardPreview != null && snapshot.candidates.singleOrNull()?.text == clipboardPreview) {
            return false
        }
        return snapshot.isAssociate &&
            snapshot.associationGeneration == null &&
            snapshot.candidates.isNotEmpty() &&
            snapshot.candidates.all {
                it.comment == SYMBOL_CANDIDATE_COMMENT && it.selection is CandidateUiSelection.Normal
            }
    }

    fun dimensions(keyboardWidth: Int): CandidateSymbolStripDimensions {
        // Example: width 540 gives scale 0.5, so item width 58 and padding 18. A width of 0 or
        // less counts as 1.
        val scale = keyboardWidth.coerceAtLeast(1) / REFERENCE_KEYBOARD_WIDTH
        return CandidateSymbolStripDimensions(
            minimumItemWidth = (REFERENCE_MINIMUM_ITEM_WIDTH * scale).roundToInt().coerceAtLeast(1),
            bottomPadding = (REFERENCE_BOTTOM_PADDING * scale).roundToInt().coerceAtLeast(0),
        )
    }
}
