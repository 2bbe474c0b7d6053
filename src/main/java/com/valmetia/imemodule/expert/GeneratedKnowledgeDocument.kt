/*
 * Holds a generated document's text content with an optional title.
 */
package com.valmetia.imemodule.expert

data class GeneratedKnowledgeDocument(val title: String?, val content: String)
