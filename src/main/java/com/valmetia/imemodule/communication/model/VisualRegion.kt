/*
 * Pairs a detected region type with its box and detection confidence.
 */
package com.valmetia.imemodule.communication.model

data class VisualRegion(
    val type: VisualRegionType,
    val box: IntBox,
    val confidence: Float
)
