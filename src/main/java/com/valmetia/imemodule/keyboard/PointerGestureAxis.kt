/*
 * Axis of a pointer gesture; UNDECIDED means no axis is set.
 */
package com.valmetia.imemodule.keyboard

enum class PointerGestureAxis { UNDECIDED, HORIZONTAL, VERTICAL }
