package com.valmetia.imemodule.entity.keyboard

/** Heights in px of the candidate area: the composing line above the candidates row. */
data class CandidateAreaDimensions(
    val composingHeight: Int,
    val candidatesHeight: Int,
    val totalHeight: Int,
)
