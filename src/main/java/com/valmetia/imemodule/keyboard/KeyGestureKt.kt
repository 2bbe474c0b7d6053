@file:JvmName("KeyGestureKt")

package com.valmetia.imemodule.keyboard

/**
 * Returns null unless the decision is a letter ambiguity with at least one alternative.
 */
internal fun <K> buildCorrectionKeyGesture(
    state: PointerKeyState<K>,
    up: PointerUp<K>,
    resolvedKeyCode: Int,
    upTime: Long,
    decision: KeyHitDecision,
) = if (decision.needsCorrectionGesture) {
    // explicitKeycapTap is always false here, and a null trajectory gives an empty point list.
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
                    // This when is an exhaustive expression, so a new trajectory kind will not
                    // compile until it is mapped here.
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
