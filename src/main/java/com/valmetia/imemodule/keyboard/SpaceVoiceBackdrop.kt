package com.valmetia.imemodule.keyboard

import android.graphics.Bitmap
import android.graphics.RectF

/**
 * Keyboard bitmap together with the keyboard, space key and neighbouring key
 * bounds used to draw the voice menu backdrop.
 */
data class SpaceVoiceBackdrop(
    val bitmap: Bitmap,
    val keyboard: RectF,
    val space: RectF,
    val leftNeighbor: RectF?,
    val rightNeighbor: RectF?,
    val cornerRadius: Float,
    val backgroundColor: Int,
)
