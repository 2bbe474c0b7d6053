package com.valmetia.inputmethod.engine

/**
 * A piece of the composing text: a run of typed or converted text, or a syllable separator.
 */
sealed interface EngineCompositionToken {
    data class Literal(val text: String) : EngineCompositionToken

    data object Separator : EngineCompositionToken
}
