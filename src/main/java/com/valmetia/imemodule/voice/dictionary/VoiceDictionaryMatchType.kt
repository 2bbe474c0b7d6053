/*
 * Lists the pinyin and English kinds of match a dictionary lookup can report.
 */
package com.valmetia.imemodule.voice.dictionary

enum class VoiceDictionaryMatchType {
    PINYIN_EXACT,
    PINYIN_NEAR,
    ENGLISH_CANONICAL,
    ENGLISH_FUZZY,
    ENGLISH_PHONETIC,
}
