/*
 * Pairs a generated answer with the milliseconds it took.
 */
package com.valmetia.imemodule.expert

data class KnowledgeGenerationResult(val answer: String, val elapsedMs: Long)
