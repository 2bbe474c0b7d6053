/*
 * Cuts the text before the cursor down to the current sentence, so recall only sees the trailing
 * clause.
 */
package com.valmetia.inputmethod.association

object AssociationContextWindow {
    private const val MAX_OBSERVED_CODE_POINTS = 32
    private const val MAX_RECALL_CODE_POINTS = 24

    private val sentenceBreaks = setOf('\n', '\r', '。', '！', '？', '；', '!', '?', ';')

    fun recallText(textBeforeCursor: String): String {
        val observed = textBeforeCursor.takeLastCodePoints(MAX_OBSERVED_CODE_POINTS)
        // A break that ends the text is kept in the result rather than cutting everything off,
        // e.g. "你好。" yields "你好。".
        val searchable = if (observed.lastOrNull() in sentenceBreaks) {
            observed.dropLast(1)
        } else {
            observed
        }
        val breakIndex = searchable.indexOfLast { it in sentenceBreaks }
        // For "你好。今天", breakIndex is 2, so recall uses "今天".
        return observed.substring(breakIndex + 1).takeLastCodePoints(MAX_RECALL_CODE_POINTS)
    }
}
