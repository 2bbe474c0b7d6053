/*
 * Result of resolving a touch to a key: the key, how it was classified, candidate alternatives and
 * the revisions it was computed against.
 */
package com.valmetia.imemodule.keyboard

import com.valmetia.imemodule.entity.keyboard.SoftKey

data class KeyHitDecision(
    val key: SoftKey?,
    val kind: KeyHitKind,
    val alternatives: List<KeyAlternative> = emptyList(),
    val geometryRevision: Long,
    val compositionRevision: Long,
    internal val acceptanceBounds: KeyHitBounds? = null
) : PointerDecisionMetadata {
    val needsCorrectionGesture: Boolean
        get() = kind == KeyHitKind.LETTER_AMBIGUITY && alternatives.isNotEmpty()

    /**
     * False when no acceptance bounds are set.
     */
    fun accepts(x: Int, y: Int): Boolean = acceptanceBounds?.contains(x, y) == true
}
