/*
 * Immutable pair of speaker label and message text, with equality by value.
 */
package com.valmetia.imemodule.assistant

data class ConversationMessage(val speaker: String, val text: String)
