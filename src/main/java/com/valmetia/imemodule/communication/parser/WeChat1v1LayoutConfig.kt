package com.valmetia.imemodule.communication.parser

/**
 * WeChat 1v1 geometry and classification thresholds.
 */
data class WeChat1v1LayoutConfig(
    val parserVersion: Int = 13,
    val statusBarBottomFraction: Float = 0f,
    val topRegionFraction: Float = 0.12f,
    val nicknameCenterLeftFraction: Float = 0.39f,
    val nicknameCenterRightFraction: Float = 0.61f,
    val minNicknameLength: Int = 1,
    val maxNicknameLength: Int = 30,
    val minNicknameConfidence: Float = 0.3f,
    val minConfidence: Float = 0.5f,
    val minBubbleTextConfidence: Float = 0.4f,
    val minMessageTextHeightFraction: Float = 0.015f,
    val attachmentRegionHorizontalExpansionFraction: Float = 0.08f,
    val peerMarginBandFraction: Float = 0.22f,
    val minEdgeDominanceFraction: Float = 0.04f,
    val centerUncertainHalfFraction: Float = 0.045f,
    val maxLineGapFraction: Float = 0.03f,
    val maxLineGapLineHeightRatio: Float = 0.65f,
    val minLineOverlapFraction: Float = 0.30f,
    val avatarGutterLeftFraction: Float = 0.14f,
    val avatarGutterRightFraction: Float = 0.86f,
    val messageRegionBottomFraction: Float = 0.88f,
    val avatarLeftFraction: Float = 0.03f,
    val avatarWidthFraction: Float = 0.10f,
    val avatarTopOffsetBySize: Float = 0.36f,
)
