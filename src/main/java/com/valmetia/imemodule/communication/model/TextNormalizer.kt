/*
 * Reduces text to a comparison form by dropping punctuation and symbols, collapsing whitespace and
 * lowercasing.
 */
package com.valmetia.imemodule.communication.model

import java.util.Locale

object TextNormalizer {
    private val whitespace = Regex("[\\p{Z}\\s]+")
    private val punctuationAndSymbols = Regex("[\\p{P}\\p{S}]")

    /**
     * Example: "  Hi, - There! " becomes "Hi  There", then "hi there".
     */
    fun normalize(raw: String): String =
        raw.trim()
            .replace(punctuationAndSymbols, "")
            .replace(whitespace, " ")
            .trim()
            .lowercase(Locale.ROOT)
}
