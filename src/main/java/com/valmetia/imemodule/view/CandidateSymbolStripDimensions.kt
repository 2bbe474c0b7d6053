/*
 * Holds the scaled minimum item width and bottom padding for the symbol strip.
 */
package com.valmetia.imemodule.view

data class CandidateSymbolStripDimensions(
    val minimumItemWidth: Int,
    val bottomPadding: Int,
)
