/*
 * Immutable record of engine state after a step, holding candidates, composition, schema and
 * association data, stamped with sequence and generation counters.
 */
package com.valmetia.inputmethod.engine

import com.valmetia.imemodule.keyboard.KeyProbabilitySnapshot
import com.valmetia.inputmethod.association.AssociationSnapshot

data class EngineSnapshot(
    val sequence: Long,
    val generation: Long,
    val candidates: List<EngineCandidate>,
    val rawComposition: String,
    val compositionTokens: List<EngineCompositionToken>,
    val prefixes: List<String>,
    val schema: String,
    val nativeSchema: String = schema,
    val expectedNativeSchema: String = nativeSchema,
    val isFinish: Boolean,
    val isAssociate: Boolean,
    val associationSnapshot: AssociationSnapshot?,
    val nextKeyProbabilitySnapshot: KeyProbabilitySnapshot = KeyProbabilitySnapshot.EMPTY
) {
    /**
     * Rebuilt from compositionTokens on each read, so it can differ from rawComposition.
     */
    val composition: String
        get() = compositionTokens.toDisplayText()

    /**
     * nativeSchema defaults to schema and expectedNativeSchema defaults to nativeSchema, so a
     * snapshot given only schema reports true here.
     */
    val isExpectedNativeSchema: Boolean
        get() = nativeSchema == expectedNativeSchema

    companion object {
        /**
         * Starts with zero counters, no candidates and isFinish true.
         */
        val EMPTY = EngineSnapshot(
            sequence = 0L,
            generation = 0L,
            candidates = emptyList(),
            rawComposition = "",
            compositionTokens = emptyList(),
            prefixes = emptyList(),
            schema = "",
            isFinish = true,
            isAssociate = false,
            associationSnapshot = null
        )
    }
}
