package com.valmetia.imemodule.keyboard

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
    var currentKey = downKey
    for (point in points) {
        if (point.kind != PointerTrajectoryPoint.Kind.HISTORICAL_MOVE &&
            point.kind != PointerTrajectoryPoint.Kind.MOVE
        ) {
            continue
        }

        val candidateKey = keyAt(point.x, point.y)
        if (candidateKey == currentKey) continue
        // With no current key there are no bounds to measure, so the first candidate is adopted
        // without hysteresis.
        if (currentKey == null) {
            currentKey = candidateKey
            continue
        }

        val currentBounds = boundsOf(currentKey)
        // With width 100 and ratio 0.2, the pointer must be 20 units past the edge to switch.
        if (currentBounds.distanceOutside(point.x, point.y) >=
            currentBounds.width * hysteresisRatio
        ) {
            currentKey = candidateKey
        }
    }
    return currentKey
}
