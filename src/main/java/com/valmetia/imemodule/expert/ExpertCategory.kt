/*
 * Normalizes an expert's category label to one of the tab names, or to 其他.
 */
package com.valmetia.imemodule.expert

object ExpertCategory {
    val tabs = listOf("全部", "职场", "社交", "娱乐", "自定义")
    private val legacy = mapOf(
        "10001" to "职场", "10002" to "职场", "10003" to "社交", "10004" to "职场", "10005" to "社交",
        "10006" to "职场", "10007" to "社交", "abstract-meme-king" to "娱乐", "literary-replier" to "娱乐",
        "big-tech-flavor" to "娱乐", "fudge-replier" to "娱乐",
    )
    fun resolve(id: String, value: String?): String = when (value?.trim()) {
        "职场", "社交", "娱乐" -> value!!.trim()
        "职业" -> "职场"
        // A missing or blank label falls back to the fixed id table, so 10003 gives 社交, while
        // unknown ids get 其他.
        null, "" -> legacy[id] ?: "其他"
        else -> "其他"
    }
}
