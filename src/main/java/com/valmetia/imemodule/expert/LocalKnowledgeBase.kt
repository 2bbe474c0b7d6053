/*
 * A stored knowledge base, with its text, sources, linked experts and generation status.
 */
package com.valmetia.imemodule.expert

data class LocalKnowledgeBase(
    val id: String,
    val title: String,
    val content: String,
    val sourceNames: List<String>,
    val expertIds: List<String>,
    val updatedAt: Long,
    val contentSource: String = "extracted",
    val generationStatus: String = "READY",
    val generationError: String = ""
)
