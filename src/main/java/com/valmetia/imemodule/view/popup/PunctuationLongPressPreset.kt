package com.valmetia.imemodule.view.popup

import com.valmetia.imemodule.prefs.behavior.PopupMenuMode

/**
 * The choices a long press offers: punctuation keys their related marks, letter keys the
 * [LetterVariantPreset] variants. The first entry is the key's own mark.
 */
internal object PunctuationLongPressPreset {
    class Entry(
        val label: String,
        val widthUnits: Int = 1,
        val result: Pair<PopupMenuMode, String> = PopupMenuMode.Text to label,
    )

    private val punctuation = mapOf(
        "，" to listOf("，", ",", "、", "；", ";"),
        "," to listOf(",", "，", ";", "；"),
        "。" to listOf("。", ".", "…", "·"),
        "." to listOf(".", "。", "…", "·"),
        "？" to listOf("？", "?", "¿"),
        "！" to listOf("！", "!", "¡"),
    )

    /** The entries for a key labelled [label] (with [swipeTarget] first on a letter), or empty. */
    fun entries(label: String, swipeTarget: String? = null): List<Entry> =
        punctuation[label]?.map { Entry(it) }
            ?: LetterVariantPreset.longPressChoices(label, swipeTarget).map { Entry(it) }
}
