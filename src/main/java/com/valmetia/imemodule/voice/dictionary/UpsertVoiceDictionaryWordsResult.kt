/*
 * Counts of added, moved and invalid words from one dictionary upsert.
 */
package com.valmetia.imemodule.voice.dictionary

data class UpsertVoiceDictionaryWordsResult(
    val addedCount: Int,
    val movedCount: Int,
    val invalidCount: Int,
)
