/*
 * Mode passed to ExpandedCandidateFilter when building the expanded grid.
 */
package com.valmetia.imemodule.view

enum class ExpandedCandidateMode {
    FREQUENCY,
    SINGLE_CHARACTER;
}
