/*
 * Translates a fixed table of old slug ids to numeric-string ids in both directions, and cleans
 * lists of ids.
 */
package com.valmetia.imemodule.expert

object ExpertIdMigration {
    private val aliases = mapOf(
        "safety-guide" to "10001",
        "warm-guide" to "10002",
        "deal-guide" to "10003",
        "parenting-guide" to "10004",
        "shandong-guide" to "10005",
        "workplace-guide" to "10006"
    )

    fun canonical(id: String): String = aliases[id.trim()] ?: id.trim()

    fun legacy(id: String): String? = aliases.entries.firstOrNull { it.value == id }?.key

    /**
     * Example: [" safety-guide", "10001", ""] becomes ["10001"], and distinct keeps first
     * occurrences in their order.
     */
    fun normalize(ids: List<String>): List<String> =
        ids.map(::canonical)
            .filter(String::isNotEmpty)
            .distinct()
}
