/*
 * Carries the corrected text and the number of replacements made.
 */
package com.valmetia.imemodule.voice.dictionary

data class VoiceCorrectionMappingResult(
    val text: String,
    val replacementCount: Int,
)
