/*
 * Candidate row height that accepts taps, and the gap left below it.
 */
package com.valmetia.imemodule.view

data class CandidateTouchRegionDimensions(
    val clickableHeight: Int,
    val bottomSafetyGap: Int,
)
