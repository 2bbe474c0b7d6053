package com.valmetia.imemodule.keyboard

data class KeyGesture(
    val pointerId: Int,
    val sequence: Long,
    val downKeyCode: Int?,
    val resolvedKeyCode: Int?,
    val downX: Float,
    val downY: Float,
    val upX: Float,
    val upY: Float,
    val downTime: Long,
    val upTime: Long,
    val hadMultiplePointers: Boolean,
    val cancelled: Boolean,
    val explicitKeycapTap: Boolean,
    val alternatives: List<KeyAlternative>,
    val points: List<GesturePoint>
) {
    /**
     * Clamped at zero, so an up time earlier than the down time gives 0, never a negative
     * duration.
     */
    val durationMs: Long
        get() = (upTime - downTime).coerceAtLeast(0L)
}
