/*
 * One recognized message; normalizedText is TextNormalizer's form of text unless a value is passed
 * in.
 */
package com.valmetia.imemodule.communication.model

data class RecognizedMessage(
    val direction: MessageDirection,
    val text: String,
    val box: IntBox,
    val confidence: Float,
    val normalizedText: String = TextNormalizer.normalize(text)
)
