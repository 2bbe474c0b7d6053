/*
 * Chooses the page a swipe settles on, at most one page away from the start. A long enough drag
 * decides first, then a fling that has passed the touch slop.
 */
package com.valmetia.imemodule.expert

import kotlin.math.abs
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

object ExpertPageSwipePolicy {
    fun target(
        startPage: Int,
        pageCount: Int,
        distance: Float,
        velocity: Float,
        distanceThreshold: Float,
        touchSlop: Float,
        minimumVelocity: Float,
        cancelled: Boolean = false
    ): Int {
        val direction = when {
            cancelled -> 0
            // A negative distance or velocity moves to the next page, and a positive one to the
            // previous page.
            abs(distance) >= distanceThreshold -> if (distance < 0) 1 else -1
            abs(distance) > touchSlop && abs(velocity) >= minimumVelocity -> if (velocity < 0) 1 else -1
            else -> 0
        }
        // Example: start 2, pageCount 3, direction +1 gives 3, clamped to 2. With pageCount 0 the
        // upper bound is held at 0.
        return (startPage + direction).coerceIn(0, (pageCount - 1).coerceAtLeast(0))
    }
}
