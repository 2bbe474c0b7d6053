/*
 * Maps display positions to selection targets, which are native engine indices or custom entries.
 * replace seeds the targets and the next native index, appendNativePage adds later pages while
 * skipping indices already shown, and targetAt reads a target by display position.
 */
package com.valmetia.inputmethod.engine

internal class CandidateSelectionLedger {
    private val targets = mutableListOf<CandidateSelectionTarget>()
    private var nextGlobalIndex = 0

    fun replace(firstPageNativeCount: Int, initialTargets: List<CandidateSelectionTarget>) {
        targets.clear()
        targets.addAll(initialTargets)
        nextGlobalIndex = firstPageNativeCount.coerceAtLeast(0)
    }

    fun appendNativePage(itemCount: Int): List<Int> {
        if (itemCount <= 0) return emptyList()
        val acceptedOffsets = ArrayList<Int>(itemCount)
        for (offset in 0 until itemCount) {
            val globalIndex = nextGlobalIndex + offset
            // For example, after replace(5, ...) a page of 3 covers indices 5, 6 and 7; an index
            // already in the seeded targets is skipped and its offset is left out.
            val alreadyDisplayed = targets.any {
                it is CandidateSelectionTarget.Native && it.globalIndex == globalIndex
            }
            if (!alreadyDisplayed) {
                targets.add(CandidateSelectionTarget.Native(globalIndex))
                acceptedOffsets.add(offset)
            }
        }
        nextGlobalIndex += itemCount
        return acceptedOffsets
    }

    fun targetAt(displayPosition: Int): CandidateSelectionTarget? =
        targets.getOrNull(displayPosition)

    fun clear() {
        targets.clear()
        nextGlobalIndex = 0
    }
}
