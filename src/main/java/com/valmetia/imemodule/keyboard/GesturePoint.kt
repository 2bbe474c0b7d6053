/*
 * One timestamped touch sample of a gesture, tagged by event kind.
 */
package com.valmetia.imemodule.keyboard

data class GesturePoint(
    val x: Float,
    val y: Float,
    val eventTime: Long,
    val kind: Kind,
) {
    enum class Kind { DOWN, HISTORICAL_MOVE, MOVE, UP }
}
