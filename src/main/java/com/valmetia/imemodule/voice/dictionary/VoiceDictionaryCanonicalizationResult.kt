/*
 * Pairs a resulting text with the number of replacements made to produce it.
 */
package com.valmetia.imemodule.voice.dictionary

data class VoiceDictionaryCanonicalizationResult(
    val text: String,
    val replacementCount: Int,
)
