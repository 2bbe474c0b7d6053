package com.valmetia.imemodule.service

/**
 * Counts pending asynchronous operations with a generation fence.
 *
 * Switching the generation resets the count. Completions that belong to an
 * older generation are ignored, so they cannot affect the current count.
 */
internal class CandidateOperationTracker(initialGeneration: Long) {
    private var count = 0
    private var generation = initialGeneration

    val isPending: Boolean get() = count > 0

    fun switchGeneration(value: Long) {
        generation = value
        count = 0
    }

    /**
     * Returns the generation to pass back to complete, so a completion from before a switch is
     * ignored.
     */
    fun begin(): Long {
        count++
        return generation
    }

    fun complete(operationGeneration: Long) {
        if (operationGeneration == generation) {
            // A duplicate or unmatched completion cannot push the count below zero.
            count = (count - 1).coerceAtLeast(0)
        }
    }
}
