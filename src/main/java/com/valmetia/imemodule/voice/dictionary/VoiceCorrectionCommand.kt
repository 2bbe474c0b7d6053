/*
 * Detects spoken correction commands in recognized text. contains checks whether any trigger
 * appears anywhere, first as a run of pinyin syllables, then as letters in a Latin-only key.
 * isTriggerOnly asks whether the whole text splits exactly into trigger keys once Han runs are
 * reduced to joined pinyin and spacing and punctuation are dropped. Both rely on
 * VoiceDictionaryMatcher.pinyinSyllables for Chinese characters.
 */
package com.valmetia.imemodule.voice.dictionary

import java.text.Normalizer

object VoiceCorrectionCommand {
    private val triggerKeys = listOf("zanbao", "zanbaozanbao", "budui", "gaiyixia")
    private val triggerSyllables = listOf(
        listOf("zan", "bao"),
        listOf("zan", "bao", "zan", "bao"),
        listOf("bu", "dui"),
        listOf("gai", "yi", "xia"),
    )

    fun contains(text: String): Boolean {
        val syllables = VoiceDictionaryMatcher.pinyinSyllables(text)
        // Whole syllables must match in order, so a trigger is not found by gluing parts of
        // unrelated syllables together.
        if (triggerSyllables.any { trigger -> syllables.containsSequence(trigger) }) {
            return true
        }
        // Lowercasing first keeps uppercase letters, and every other character is removed, so "Bu
        // Dui!" becomes "budui".
        val latinKey = text.lowercase().replace(Regex("[^a-z]"), "")
        return triggerKeys.any(latinKey::contains)
    }

    fun isTriggerOnly(text: String): Boolean {
        // Null means blank text or a character that is not Han, an ASCII letter, whitespace or
        // punctuation, so such text is never trigger-only.
        val normalized = triggerKey(text) ?: return false
        // reachable[i] is true when the first i characters split fully into trigger keys.
        val reachable = BooleanArray(normalized.length + 1)
        reachable[0] = true
        for (index in normalized.indices) {
            // Unreached positions are skipped: in "zanbaobudui", 0 reaches 6 through zanbao, and 6
            // reaches 11 through budui, so reachable[11] is true.
            if (!reachable[index]) continue
            for (trigger in triggerKeys) {
                if (normalized.startsWith(trigger, index)) {
                    // startsWith succeeded, so index plus the trigger length is at most the string
                    // length and stays in bounds.
                    reachable[index + trigger.length] = true
                }
            }
        }
        return reachable[normalized.length]
    }

    private fun triggerKey(text: String): String? {
        // NFKC folds full-width letters and punctuation into plain forms before the character
        // checks, and trim drops outer whitespace.
        val normalized = Normalizer.normalize(text, Normalizer.Form.NFKC).trim()
        if (normalized.isEmpty()) return null

        val result = StringBuilder()
        var index = 0
        while (index < normalized.length) {
            val character = normalized[index]
            if (Character.UnicodeScript.of(character.code) == Character.UnicodeScript.HAN) {
                // Consecutive Han characters are converted as one run, so the matcher sees the
                // whole phrase.
                val start = index
                while (
                    index < normalized.length &&
                    Character.UnicodeScript.of(normalized[index].code) == Character.UnicodeScript.HAN
                ) {
                    index++
                }
                result.append(VoiceDictionaryMatcher.pinyinSyllables(normalized.substring(start, index)).joinToString(""))
                continue
            }
            when {
                character in 'A'..'Z' || character in 'a'..'z' -> {
                    result.append(character.lowercaseChar())
                    index++
                }
                // Digits and any other characters fall to the else branch and reject the whole
                // text.
                character.isWhitespace() || character.isPunctuationOrSymbol() -> index++
                else -> return null
            }
        }
        // Text made only of spacing and punctuation leaves an empty key and also yields null.
        return result.toString().takeIf { it.isNotEmpty() }
    }

    private fun List<String>.containsSequence(expected: List<String>): Boolean {
        // This guard also keeps the range below from having a negative upper bound.
        if (size < expected.size) return false
        for (start in 0..(size - expected.size)) {
            if (expected.indices.all { offset -> expected[offset] == this[start + offset] }) {
                return true
            }
        }
        return false
    }

    private fun Char.isPunctuationOrSymbol(): Boolean {
        // getType returns an Int, while the category constants are Bytes, so each constant is
        // converted before comparing.
        return when (Character.getType(this)) {
            Character.CONNECTOR_PUNCTUATION.toInt(),
            Character.DASH_PUNCTUATION.toInt(),
            Character.START_PUNCTUATION.toInt(),
            Character.END_PUNCTUATION.toInt(),
            Character.INITIAL_QUOTE_PUNCTUATION.toInt(),
            Character.FINAL_QUOTE_PUNCTUATION.toInt(),
            Character.OTHER_PUNCTUATION.toInt(),
            Character.MATH_SYMBOL.toInt(),
            Character.CURRENCY_SYMBOL.toInt(),
            Character.MODIFIER_SYMBOL.toInt(),
            Character.OTHER_SYMBOL.toInt() -> true
            else -> false
        }
    }
}
