/*
 * Carries one conversation's result: the peer's id, nickname and optional avatar, with current and
 * previously saved messages kept in separate lists.
 */
package com.valmetia.imemodule.communication.storage

import com.valmetia.imemodule.communication.model.RecognizedMessage

internal data class ConversationHistoryResult(
    val userId: String,
    val peerNickname: String,
    val avatarBytes: ByteArray?,
    val currentMessages: List<RecognizedMessage>,
    val previouslySavedMessages: List<RecognizedMessage>,
)
