package com.valmetia.imemodule.candidate

/**
 * Where the candidate list settled once scrolling stopped, and whether the next page should be
 * loaded.
 */
data class CandidateIdleViewport(
    val anchorPosition: Int,
    val shouldRequestNextPage: Boolean,
)
