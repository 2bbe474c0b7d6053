/*
 * One recorded sample of a pointer path, tagged with the kind of event that produced it.
 */
package com.valmetia.imemodule.keyboard

internal data class PointerTrajectoryPoint(
    val x: Float,
    val y: Float,
    val eventTime: Long,
    val kind: Kind
) {
    enum class Kind {
        DOWN,
        HISTORICAL_MOVE,
        MOVE,
        UP
    }
}
