/*
 * One candidate as the UI shows it, with its selection source.
 */
package com.valmetia.imemodule.view

data class CandidateUiItem(
    val stableId: String,
    val displayPosition: Int,
    val comment: String,
    val text: String,
    val selection: CandidateUiSelection,
)
