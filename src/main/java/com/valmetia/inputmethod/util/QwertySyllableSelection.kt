/*
 * Replaces the first apostrophe-separated segment of a composition with a chosen syllable,
 * returning null when either has no letters.
 */
package com.valmetia.inputmethod.util

object QwertySyllableSelection {
    fun replacement(visibleComposition: String, syllable: String): String? {
        val normalizedSyllable = syllable.lowercase().filter { it in 'a'..'z' }
        if (normalizedSyllable.isEmpty()) return null

        val normalizedComposition = visibleComposition.lowercase().filter { it in 'a'..'z' || it == '\'' }
        // Empty segments from doubled or edge apostrophes are dropped, so "ni''hao'" gives [ni,
        // hao].
        val segments = normalizedComposition.split('\'').filter { it.isNotEmpty() }
        if (segments.isEmpty()) return null

        // 用选中的音节替换第一段，其余分段保持不变
        return (listOf(normalizedSyllable) + segments.drop(1)).joinToString("'")
    }
}
