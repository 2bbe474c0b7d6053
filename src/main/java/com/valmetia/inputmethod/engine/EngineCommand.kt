/*
 * Defines the closed set of commands an input engine can receive, each carrying the data it needs
 * as immutable properties. Every command also reports through producesUiSnapshot whether handling
 * it should produce a UI snapshot. Destroy, SetOptions and SetCharCase report false, and every
 * other command reports true.
 */
package com.valmetia.inputmethod.engine

import com.valmetia.imemodule.keyboard.KeyGesture
import com.valmetia.inputmethod.association.AssociationCandidate

sealed interface EngineCommand {
    /**
     * Callers can read this flag to decide whether to refresh the UI after the command runs,
     * without matching on the concrete command type.
     */
    val producesUiSnapshot: Boolean

    /**
     * Initialize is the only command that carries fullCheck; the schema and option flags otherwise
     * match SelectSchema.
     */
    data class Initialize(
        val schema: String,
        val traditional: Boolean,
        val emoji: Boolean,
        val fullCheck: Boolean,
    ) : EngineCommand {
        override val producesUiSnapshot: Boolean = true
    }

    data object Reset : EngineCommand {
        override val producesUiSnapshot: Boolean = true
    }

    data object Destroy : EngineCommand {
        override val producesUiSnapshot: Boolean = false
    }

    data class SetOptions(
        val traditional: Boolean,
        val emoji: Boolean,
    ) : EngineCommand {
        /**
         * The setter is private, so no code outside this class can change the value, and it starts
         * as false.
         */
        override var producesUiSnapshot: Boolean = false
            private set
    }

    data class SetCharCase(
        val charCase: Int,
    ) : EngineCommand {
        override var producesUiSnapshot: Boolean = false
            private set
    }

    /**
     * This command carries the schema and options alongside the clear request, so the same command
     * can also set the schema and options.
     */
    data class ClearPersonalDictionary(
        val schema: String,
        val traditional: Boolean,
        val emoji: Boolean,
    ) : EngineCommand {
        override val producesUiSnapshot: Boolean = true
    }

    data class SelectSchema(
        val schema: String,
        val traditional: Boolean,
        val emoji: Boolean,
    ) : EngineCommand {
        override val producesUiSnapshot: Boolean = true
    }

    /**
     * The gesture defaults to null, so a plain keystroke can be sent without any gesture.
     */
    data class InputKey(
        val stroke: EngineKeyStroke,
        val gesture: KeyGesture? = null,
    ) : EngineCommand {
        override val producesUiSnapshot: Boolean = true
    }

    data class SelectCandidate(
        val index: Int,
    ) : EngineCommand {
        override val producesUiSnapshot: Boolean = true
    }

    data object DeleteOrPassThrough : EngineCommand {
        override val producesUiSnapshot: Boolean = true
    }

    data class SelectPrefix(
        val index: Int,
    ) : EngineCommand {
        override val producesUiSnapshot: Boolean = true
    }

    data class SelectSyllable(
        val syllable: String,
    ) : EngineCommand {
        override val producesUiSnapshot: Boolean = true
    }

    data object EnterOrCommit : EngineCommand {
        override val producesUiSnapshot: Boolean = true
    }

    data object SpaceOrCommit : EngineCommand {
        override val producesUiSnapshot: Boolean = true
    }

    data object NextPage : EngineCommand {
        override val producesUiSnapshot: Boolean = true
    }

    /**
     * predictionKey defaults to text, so PredictAssociation("ab") has the key "ab" unless a
     * separate key is passed.
     */
    data class PredictAssociation(
        val text: String,
        val predictionKey: String = text,
    ) : EngineCommand {
        override val producesUiSnapshot: Boolean = true
    }

    data class SelectAssociation(
        val candidate: AssociationCandidate,
    ) : EngineCommand {
        override val producesUiSnapshot: Boolean = true
    }
}
