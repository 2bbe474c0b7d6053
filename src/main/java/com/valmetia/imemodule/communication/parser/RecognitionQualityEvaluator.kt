/*
 * Scores how well a chat page was recognised (0 to 1) and decides whether the result may be saved.
 * Each weak signal adds a displayable reason. Saving needs no reasons and a weighted score of at
 * least 0.70.
 */
package com.valmetia.imemodule.communication.parser

import com.valmetia.imemodule.communication.model.ParsedChat
import com.valmetia.imemodule.communication.model.RecognitionQuality

/** 评估聊天页面识别质量，置信度不足时拒绝，并给出可展示的置信度原因。 */
internal object RecognitionQualityEvaluator {
    fun evaluate(
        parsed: ParsedChat,
        avatarPresent: Boolean
    ): RecognitionQuality {
        val messages = parsed.messages
        // average() of an empty list is NaN, so a page with no messages gets 0f instead.
        val averageTextConfidence = messages.map { it.confidence }.average()
            .takeIf { !it.isNaN() }?.toFloat() ?: 0f
        val minimumTextConfidence = messages.minOfOrNull { it.confidence } ?: 0f
        val reliableNickname = !parsed.peerNickname.isNullOrBlank() &&
            parsed.nicknameConfidence >= MIN_NICKNAME_CONFIDENCE
        val reliableMessages = messages.isNotEmpty() &&
            averageTextConfidence >= MIN_AVERAGE_TEXT_CONFIDENCE &&
            minimumTextConfidence >= MIN_SINGLE_TEXT_CONFIDENCE
        val reliableDirections = parsed.hintedMessageFraction >= MIN_HINTED_MESSAGE_FRACTION
        val reliableAvatar = avatarPresent &&
            parsed.avatarDetectionConfidence >= MIN_AVATAR_CONFIDENCE
        val reasons = mutableListOf<String>()
        if (parsed.pageOccluded) reasons += "页面被系统通知或浮层遮挡"
        if (!parsed.pageSupported) reasons += "当前仅支持微信1v1聊天"
        if (!reliableNickname) reasons += "联系人昵称置信度不足"
        if (!parsed.messages.isNotEmpty()) reasons += "没有识别到文字气泡"
        // The text-confidence and direction reasons are added only when messages exist, so an
        // empty page reports just the missing-bubbles reason.
        if (!reliableMessages && parsed.messages.isNotEmpty()) {
            reasons += "消息文字置信度不足"
        }
        if (!reliableDirections && parsed.messages.isNotEmpty()) {
            reasons += "消息发送方向不够确定"
        }
        if (!reliableAvatar) reasons += "未可靠识别对方头像"
        // Two or more messages give the full signal of 1; a single message gives 0.5.
        val messageSignal = (messages.size / 2f).coerceIn(0f, 1f)
        // The weights sum to 1.0. For example, nickname 0.8, text 0.9, hinted 1.0, avatar 0.5 and
        // three messages give 0.2 + 0.225 + 0.2 + 0.1 + 0.1 = 0.825.
        val score = (
                parsed.nicknameConfidence.coerceIn(0f, 1f) * 0.25f +
                averageTextConfidence.coerceIn(0f, 1f) * 0.25f +
                parsed.hintedMessageFraction.coerceIn(0f, 1f) * 0.2f +
                    parsed.avatarDetectionConfidence.coerceIn(0f, 1f) * 0.2f +
                messageSignal * 0.1f
            ).coerceIn(0f, 1f)
        val sufficient = reasons.isEmpty() && score >= MIN_OVERALL_CONFIDENCE
        return RecognitionQuality(
            score = score,
            persistenceAllowed = sufficient,
            reasons = if (sufficient || reasons.isNotEmpty()) {
                reasons
            } else {
                listOf("页面整体识别置信度不足")
            }
        )
    }

    private const val MIN_AVERAGE_TEXT_CONFIDENCE = 0.65f
    private const val MIN_SINGLE_TEXT_CONFIDENCE = 0.45f
    private const val MIN_NICKNAME_CONFIDENCE = 0.55f
    private const val MIN_HINTED_MESSAGE_FRACTION = 0.70f
    private const val MIN_AVATAR_CONFIDENCE = 0.30f
    private const val MIN_OVERALL_CONFIDENCE = 0.70f
}
