/*
 * Says what selecting a displayed candidate means: a native engine index or a custom entry.
 */
package com.valmetia.inputmethod.engine

internal sealed interface CandidateSelectionTarget {
    data class Native(val globalIndex: Int) : CandidateSelectionTarget
    data object Custom : CandidateSelectionTarget
}
