/*
 * Summarizes one conversation: peer id, nickname, optional avatar, messages and update time in
 * milliseconds, with a count derived from the list.
 */
package com.valmetia.imemodule.communication.storage

import com.valmetia.imemodule.communication.model.RecognizedMessage

internal data class ConversationHistorySummary(
    val userId: String,
    val nickname: String,
    val avatarBytes: ByteArray?,
    val messages: List<RecognizedMessage>,
    val updatedAtMs: Long,
) {
    val messageCount: Int get() = messages.size
}
