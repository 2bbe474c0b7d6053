package com.valmetia.imemodule.keyboard

/**
 * Action target of a pointer.
 *
 * `key` identifies the target in the current layout. `settleFromDown` + `acceptanceBounds` together
 * let the pointer settle on `key` when it ends within the target bounds.
 */
internal data class PointerActionTarget<K>(
    val key: K,
    val settleFromDown: Boolean,
    val captureTrajectory: Boolean,
    val acceptanceBounds: PointerKeyBounds?,
    val metadata: PointerDecisionMetadata? = null,
) {
    /**
     * A null acceptanceBounds never accepts, so such a target never matches on position.
     */
    fun accepts(x: Float, y: Float): Boolean =
        acceptanceBounds?.contains(x, y) == true
}
