/*
 * Lists the three possible outcomes of adding a word, as plain enum constants.
 */
package com.valmetia.imemodule.voice.dictionary

enum class AddVoiceDictionaryWordResult {
    ADDED,
    DUPLICATE,
    INVALID
}
