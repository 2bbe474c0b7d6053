/*
 * Maps a requested schema plus capability flags to the native schema name, and maps native names
 * back to a public one; only "pinyin" is ever rerouted.
 */
package com.valmetia.inputmethod.engine

internal object RimeCapabilityPolicy {
    private val experimentalFullPinyinSchemas = setOf(
        "pinyin_corrected",
        "pinyin_corrected_nogram",
        "pinyin_octagram",
    )

    /**
     * Correction selects a "corrected" variant, and octagram decides which one; octagram alone
     * gives "pinyin_octagram".
     */
    fun nativeSchema(requestedSchema: String, flags: RimeCapabilityFlags): String {
        if (requestedSchema != "pinyin") return requestedSchema
        // `predictEnabled` does not affect schema routing.
        return when {
            flags.correctionEnabled && flags.octagramEnabled -> "pinyin_corrected"
            flags.correctionEnabled -> "pinyin_corrected_nogram"
            flags.octagramEnabled -> "pinyin_octagram"
            else -> "pinyin"
        }
    }

    /**
     * Reverses nativeSchema, so all three variants report as "pinyin".
     */
    fun publicSchema(nativeSchema: String): String =
        if (nativeSchema in experimentalFullPinyinSchemas) "pinyin" else nativeSchema

    fun isFullPinyin(nativeSchema: String): Boolean =
        nativeSchema == "pinyin" || nativeSchema in experimentalFullPinyinSchemas
}
