/*
 * Filters for voice dictionary entries. Each filter holds its tab label and a title and hint pair
 * for an empty list, and keeps entries by their source.
 */
package com.valmetia.imemodule.ui.fragment

import com.valmetia.imemodule.voice.dictionary.VoiceDictionaryEntry

enum class VoiceDictionaryFilter(
    val label: String,
    val emptyState: Pair<String, String>,
) {
    ALL("全部", "暂无语音词条" to "手动添加和自动添加的词条会显示在这里"),
    AUTO("自动添加", "暂无自动添加词条" to "语音输入后修改词语，系统会自动学习并添加到这里"),
    MANUAL("手动添加", "暂无手动添加词条" to "在上方输入或批量粘贴词条后添加");

    fun apply(entries: List<VoiceDictionaryEntry>): List<VoiceDictionaryEntry> =
        when (this) {
            // ALL returns the list it was given. AUTO and MANUAL return new lists in the input
            // order.
            ALL -> entries
            AUTO -> entries.filter { it.source == VoiceDictionaryEntry.Source.AUTO }
            MANUAL -> entries.filter { it.source == VoiceDictionaryEntry.Source.MANUAL }
        }
}
