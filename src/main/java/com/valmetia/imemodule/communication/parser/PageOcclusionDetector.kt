package com.valmetia.imemodule.communication.parser

import com.valmetia.imemodule.communication.model.IntBox
import kotlin.math.abs

object PageOcclusionDetector {
    private const val TOP_TOLERANCE_FRACTION = 0.05f
    private const val MIN_OVERLAY_WIDTH_FRACTION = 0.50f
    private const val AVATAR_DISTANCE_FRACTION = 0.12f

    /**
     * Reports whether the topmost peer bubble starts near the top of the content area, spans at least half
     * the image width and lies away from the avatar.
     */
    fun detect(
        imageWidth: Int,
        imageHeight: Int,
        contentBox: IntBox,
        peerBubbles: List<IntBox>,
        avatarBox: IntBox?,
    ): Boolean {
        val firstPeerBubble = peerBubbles.minByOrNull { it.top } ?: return false
        // Example: with a height of 2000, the bubble must start within 100 px below the content
        // top.
        if (firstPeerBubble.top > contentBox.top + imageHeight * TOP_TOLERANCE_FRACTION) return false
        if (firstPeerBubble.width < imageWidth * MIN_OVERLAY_WIDTH_FRACTION) return false
        // Without an avatar, only position and width decide.
        return avatarBox == null ||
            abs(avatarBox.top - firstPeerBubble.top) >= imageHeight * AVATAR_DISTANCE_FRACTION
    }
}
