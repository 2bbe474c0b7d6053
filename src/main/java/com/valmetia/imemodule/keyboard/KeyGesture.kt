/*
 * Records one pointer's press and release on the keyboard as an immutable gesture, and builds such
 * a record only when a hit decision calls for letter correction. buildCorrectionKeyGesture merges
 * the pointer's tracked down state, its up event and the decision's alternatives, and maps each
 * trajectory point to a gesture point of the matching kind.
 */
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
     * Clamped at zero, so an up time earlier than the down time (down 500, up 480) gives 0 rather
     * than -20.
     */
    val durationMs: Long
        get() = (upTime - downTime).coerceAtLeast(0L)
}

/**
 * Returns null unless the decision is a letter ambiguity with at least one alternative.
 * explicitKeycapTap is always false here, and a missing trajectory gives an empty point list.
 */
internal fun <K> buildCorrectionKeyGesture(
    state: PointerKeyState<K>,
    up: PointerUp<K>,
    resolvedKeyCode: Int,
    upTime: Long,
    decision: KeyHitDecision,
) = if (decision.needsCorrectionGesture) {
    KeyGesture(
        pointerId = state.pointerId,
        sequence = state.sequence,
        downKeyCode = decision.key?.code,
        resolvedKeyCode = resolvedKeyCode,
        downX = state.downX,
        downY = state.downY,
        upX = up.upX,
        upY = up.upY,
        downTime = state.downTime,
        upTime = upTime,
        hadMultiplePointers = state.hadMultiplePointers,
        cancelled = state.cancelled,
        explicitKeycapTap = false,
        alternatives = decision.alternatives,
        points = state.trajectoryPoints.orEmpty().map { point ->
            GesturePoint(
                x = point.x,
                y = point.y,
                eventTime = point.eventTime,
                kind = when (point.kind) {
                    PointerTrajectoryPoint.Kind.DOWN -> GesturePoint.Kind.DOWN
                    PointerTrajectoryPoint.Kind.HISTORICAL_MOVE -> GesturePoint.Kind.HISTORICAL_MOVE
                    PointerTrajectoryPoint.Kind.MOVE -> GesturePoint.Kind.MOVE
                    PointerTrajectoryPoint.Kind.UP -> GesturePoint.Kind.UP
                }
            )
        }
    )
} else {
    null
}
