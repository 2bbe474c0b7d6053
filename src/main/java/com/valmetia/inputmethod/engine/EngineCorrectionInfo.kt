/*
 * Pairs the raw input with its corrected spelling for a correction candidate.
 */
package com.valmetia.inputmethod.engine

data class EngineCorrectionInfo(
    val rawInput: String,
    val correctedSpelling: String,
)
