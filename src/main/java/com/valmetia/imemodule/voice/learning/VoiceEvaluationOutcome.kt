/*
 * Pairs an evaluation status with a word-error result, which defaults to null.
 */
package com.valmetia.imemodule.voice.learning

data class VoiceEvaluationOutcome(
    val status: Status,
    val result: VoiceWerResult? = null
) {
    enum class Status {
        NO_EDIT,
        EDITED,
        FORMAT_ONLY,
        UNKNOWN,
        UNCALCULABLE
    }
}
