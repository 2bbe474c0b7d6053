/*
 * Holds one batch parse: its tokens, unique valid words, invalid count and delimiter flag.
 */
package com.valmetia.imemodule.voice.dictionary

data class VoiceDictionaryBatchParseResult(
    val tokens: List<VoiceDictionaryBatchToken>,
    val words: List<String>,
    val invalidCount: Int,
    val hasDelimiter: Boolean,
)
