/*
 * Names which anchors delimited a located voice region.
 */
package com.valmetia.imemodule.voice.learning

internal enum class VoiceEditRegionMethod {
    BOTH_ANCHORS,
    ONE_SIDED_ANCHOR,
    WHOLE_FIELD,
}
