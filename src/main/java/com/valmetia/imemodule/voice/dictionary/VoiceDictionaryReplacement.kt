/*
 * Pairs a dictionary candidate with an optional protection pattern and placeholder, both
 * defaulting to null.
 */
package com.valmetia.imemodule.voice.dictionary

data class VoiceDictionaryReplacement(
    val candidate: VoiceDictionaryCandidate,
    val protectionPattern: String? = null,
    val placeholder: String? = null,
)
