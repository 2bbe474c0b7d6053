package com.valmetia.inputmethod.handwriting

/** Point of a handwriting stroke together with its capture time. */
data class InkPoint(
    val x: Float,
    val y: Float,
    val timestampMillis: Long = 0L,
)
