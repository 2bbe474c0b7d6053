/*
 * Builds lookup keys from the trailing Han text of a context and the committed text, longest
 * first. Both are stripped of whitespace and trailing punctuation; if the context doesn't end with
 * the committed text, no keys are made.
 */
package com.valmetia.inputmethod.association

object AssociationPredictionKeyStrategy {
    private const val MAX_KEY_CODE_POINTS = 12

    private val sentenceEndings = setOf('，', '。', '！', '？', '；', '：', '、', ',', '.', '!', '?', ';', ':')

    fun recallKeys(contextText: String, committedText: String = contextText): List<String> {
        val committed = committedText.trailingHanText()
        if (committed.isEmpty()) return emptyList()

        val context = contextText.trailingHanText()
        if (!context.endsWith(committed)) return emptyList()

        val committedCodePointCount = committed.codePointCount(0, committed.length)
        val contextCodePointCount = context.codePointCount(0, context.length)
        // A commit over twelve code points gets just the last twelve of context.
        if (committedCodePointCount > MAX_KEY_CODE_POINTS) {
            return listOf(context.takeLastCodePoints(MAX_KEY_CODE_POINTS))
        }

        return buildList {
            // Longest context key first, then shorter context suffixes, then the committed text itself.
            add(context.takeLastCodePoints(MAX_KEY_CODE_POINTS))
            // For context "我们今天" and commit "今天" the keys become "我们今天", "们今天", "今天"; distinct
            // drops the repeated "今天".
            listOf(4, 3, 2)
                .filter { it < contextCodePointCount && it >= committedCodePointCount }
                .forEach { add(context.takeLastCodePoints(it)) }
            // A single-character commit is a key only when the context is that character alone, so
            // "天" after "今" yields just "今天".
            if (committedCodePointCount >= 2 || contextCodePointCount == 1) {
                add(committed)
            }
        }.distinct()
    }

    private fun String.trailingHanText(): String {
        // Walks back by code point, so supplementary ideographs stay whole; "abc你好，" gives "你好".
        val normalized = trim().trimEnd { it in sentenceEndings }
        var index = normalized.length
        while (index > 0) {
            val codePoint = normalized.codePointBefore(index)
            if (!Character.isIdeographic(codePoint)) break
            index -= Character.charCount(codePoint)
        }
        return normalized.substring(index)
    }
}
