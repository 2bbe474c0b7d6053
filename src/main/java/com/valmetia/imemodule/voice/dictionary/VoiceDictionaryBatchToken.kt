/*
 * Holds one parsed piece and whether it is within the unit limit.
 */
package com.valmetia.imemodule.voice.dictionary

data class VoiceDictionaryBatchToken(
    val value: String,
    val valid: Boolean,
)
