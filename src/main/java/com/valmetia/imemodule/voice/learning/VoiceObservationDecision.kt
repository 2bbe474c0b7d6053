/*
 * Lists the outcomes an observe call can leave behind; the runtime reads the latest one to tag
 * metrics traces and log lines.
 */
package com.valmetia.imemodule.voice.learning

/** Last session-level result produced by [VoiceEditLearningSession.observe]. */
enum class VoiceObservationDecision {
    NOT_OBSERVED,
    REGION_NOT_FOUND,
    INITIAL_SNAPSHOT_MISMATCH,
    WAITING_FOR_INITIAL_COMMIT,
    UNCHANGED,
    EDITED_WITH_CANDIDATE,
    EDITED_NO_CANDIDATE,
    EDITED_OUTSIDE_EVALUATION_SCOPE,
}
