package com.valmetia.inputmethod.engine

/**
 * Classifies a candidate by its selection/correction behavior.
 */
enum class EngineCandidateSource {
    CUSTOM,
    /**
     * The source an EngineCandidate gets when none is given.
     */
    RIME_LITERAL,
    RIME_CORRECTION,
}
