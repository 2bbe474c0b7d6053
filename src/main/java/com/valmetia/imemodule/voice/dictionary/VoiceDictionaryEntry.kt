/*
 * Holds one dictionary word with its origin and creation timestamp.
 */
package com.valmetia.imemodule.voice.dictionary

data class VoiceDictionaryEntry(
    val word: String,
    val source: Source,
    val createdAtMs: Long,
) {
    enum class Source(val storageValue: String) {
        MANUAL("manual"),
        AUTO("auto");

        companion object {
            /**
             * Unknown or empty stored values fall back to MANUAL.
             */
            fun fromStorage(value: String): Source = entries.firstOrNull { it.storageValue == value } ?: MANUAL
        }
    }
}
