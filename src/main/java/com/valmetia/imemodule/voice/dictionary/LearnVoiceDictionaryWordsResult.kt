/*
 * Holds the list of words reported as added, as a plain data record.
 */
package com.valmetia.imemodule.voice.dictionary

data class LearnVoiceDictionaryWordsResult(
    val addedWords: List<String>,
)
