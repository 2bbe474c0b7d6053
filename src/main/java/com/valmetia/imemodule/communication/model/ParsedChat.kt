/*
 * Result of parsing a chat page: the peer nickname and its confidence, support and occlusion
 * flags, messages, a suggested avatar crop box, and quality figures.
 */
package com.valmetia.imemodule.communication.model

data class ParsedChat(
    val peerNickname: String?,
    val nicknameConfidence: Float,
    val pageSupported: Boolean,
    val pageOccluded: Boolean,
    val messages: List<RecognizedMessage>,
    val recommendedAvatarCropBox: IntBox?,
    val avatarDetectionConfidence: Float,
    val hintedMessageFraction: Float,
    val parserVersion: Int,
    val droppedUncertainCount: Int,
)
