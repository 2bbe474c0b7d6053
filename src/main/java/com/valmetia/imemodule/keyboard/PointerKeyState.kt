/*
 * Tracks one pointer from its down event, recording the key under the finger, a sampled trajectory
 * and a gesture axis; replayKeyEdgeHysteresis walks such a trajectory to settle which key the
 * finger finally rests on. The constructor seeds the trajectory with a DOWN point, observePoint
 * appends later samples while updating path length and move counts, and updateGesturePosition
 * measures displacement from the down point and locks an axis once.
 */
package com.valmetia.imemodule.keyboard

import kotlin.math.hypot

/**
 * Replays the move points and only leaves the current key once the pointer is
 * outside its bounds by at least [hysteresisRatio] of the key width.
 */
internal fun <K> replayKeyEdgeHysteresis(
    downKey: K,
    points: List<PointerTrajectoryPoint>,
    hysteresisRatio: Float,
    keyAt: (Float, Float) -> K,
    boundsOf: (K) -> PointerKeyBounds
): K {
    // The replay starts on the down key, and only move samples can change it.
    var currentKey = downKey
    for (point in points) {
        if (point.kind != PointerTrajectoryPoint.Kind.HISTORICAL_MOVE &&
            point.kind != PointerTrajectoryPoint.Kind.MOVE
        ) {
            continue
        }

        val candidateKey = keyAt(point.x, point.y)
        if (candidateKey == currentKey) continue
        // With no current key, the first key found is taken at once, without hysteresis.
        if (currentKey == null) {
            currentKey = candidateKey
            continue
        }

        val currentBounds = boundsOf(currentKey)
        // Example: a current key spanning x 0 to 40 with ratio 0.25 gives a threshold of 10; a
        // sample 5 outside keeps the key, one 12 outside switches to the candidate.
        if (currentBounds.distanceOutside(point.x, point.y) >=
            currentBounds.width * hysteresisRatio
        ) {
            currentKey = candidateKey
        }
    }
    return currentKey
}

internal data class PointerKeyState<K>(
    val pointerId: Int,
    val downKey: K,
    var currentKey: K,
    val downTime: Long,
    val downX: Float,
    val downY: Float,
    val eventId: Long,
    val sequence: Long,
    val messageToken: PointerMessageToken,
    val actionTarget: PointerActionTarget<K>? = null,
    var visualPressedKey: K = downKey,
    var x: Float = downX,
    var y: Float = downY,
    var gestureAnchorX: Float = downX,
    var gestureAnchorY: Float = downY,
    var currentDistanceX: Float = 0f,
    var currentDistanceY: Float = 0f,
    var gestureAxis: PointerGestureAxis = PointerGestureAxis.UNDECIDED,
    var longPressed: Boolean = false,
    var swipeSelected: Boolean = false,
    var selectedSwipeText: String? = null,
    var popupActive: Boolean = false,
    var deleteScrubAnchorCount: Int? = null,
    var aborted: Boolean = false,
    var cancelled: Boolean = false,
    var hadMultiplePointers: Boolean = false,
    var leftHighRiskKeyOnce: Boolean = false,
    var resultCount: Int = 0,
    val trajectoryPoints: MutableList<PointerTrajectoryPoint>? = null,
    var historicalMoveCount: Int = 0,
    var currentMoveCount: Int = 0,
    var pathLength: Float = 0f,
    private var lastObservedX: Float = downX,
    private var lastObservedY: Float = downY,
) {
    /**
     * Any state with a trajectory list starts with this DOWN sample, so observePoint can call
     * points.last() without an empty check.
     */
    init {
        trajectoryPoints?.add(
            PointerTrajectoryPoint(
                x = downX,
                y = downY,
                eventTime = downTime,
                kind = PointerTrajectoryPoint.Kind.DOWN,
            )
        )
    }

    fun updateGesturePosition(
        currentX: Float,
        currentY: Float,
        axisLockDistance: Float,
        verticalBias: Float = 1.5f,
    ) {
        // Distances are down minus current, so they are positive when the finger moved left or up.
        currentDistanceX = downX - currentX
        currentDistanceY = downY - currentY
        // Once an axis is chosen it never changes for this pointer.
        if (gestureAxis != PointerGestureAxis.UNDECIDED) return
        // Despite its name, this is the larger of the two absolute distances.
        val horizontalDistance = kotlin.math.max(kotlin.math.abs(currentDistanceX), kotlin.math.abs(currentDistanceY))
        if (horizontalDistance < axisLockDistance) return
        // Example: dx 10, dy 8 and bias 1.5 give 12 >= 10, so VERTICAL; the bias favours vertical.
        gestureAxis = if (kotlin.math.abs(currentDistanceY) * verticalBias >= kotlin.math.abs(currentDistanceX)) {
            PointerGestureAxis.VERTICAL
        } else {
            PointerGestureAxis.HORIZONTAL
        }
    }

    fun observePoint(x: Float, y: Float, eventTime: Long, kind: PointerTrajectoryPoint.Kind) {
        // Without a trajectory list nothing is tracked, not even pathLength or the move counts.
        val points = trajectoryPoints ?: return
        // Without a valid timestamp, extrapolate from the last recorded sample.
        val sampledEventTime = if (eventTime > 0L) {
            eventTime
        } else {
            (points.lastOrNull()?.eventTime ?: downTime) + MIN_SAMPLE_INTERVAL_MS
        }
        // Path length and move counts grow for every observed point, even ones the sampling below
        // drops.
        pathLength += hypot(x - lastObservedX, y - lastObservedY)
        lastObservedX = x
        lastObservedY = y
        when (kind) {
            PointerTrajectoryPoint.Kind.HISTORICAL_MOVE -> historicalMoveCount++
            PointerTrajectoryPoint.Kind.MOVE -> currentMoveCount++
            PointerTrajectoryPoint.Kind.DOWN,
            PointerTrajectoryPoint.Kind.UP -> Unit
        }

        val point = PointerTrajectoryPoint(x, y, sampledEventTime, kind)
        // UP is always kept: when the list is full it overwrites the last sample so the end point
        // survives.
        if (kind == PointerTrajectoryPoint.Kind.UP) {
            if (points.size >= MAX_GESTURE_POINTS) {
                points[points.lastIndex] = point
            } else {
                points.add(point)
            }
        } else if (
            points.size < MAX_GESTURE_POINTS &&
            sampledEventTime - points.last().eventTime >= MIN_SAMPLE_INTERVAL_MS
        ) {
            points.add(point)
        }
    }

    companion object {
        private const val MAX_GESTURE_POINTS = 32
        private const val MIN_SAMPLE_INTERVAL_MS = 4L
    }
}
