/*
 * Touch phases passed to the gesture guard, in gesture order.
 */
package com.valmetia.imemodule.view

enum class CandidateTouchPhase {
    Down,
    Move,
    Up,
    Cancel,
}
