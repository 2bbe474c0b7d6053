package com.valmetia.inputmethod.handwriting

import java.util.concurrent.Executor

/**
 * Coalesces recognition work to the newest queued stroke snapshot.
 *
 * This runner keeps a single in-flight task and replaces any still-pending task with the
 * latest stroke snapshot. A result is only delivered if no newer task is waiting.
 */
internal class LatestOnlyTaskRunner<T>(private val executor: Executor) {
    private data class Task<T>(
        val compute: () -> T,
        val onResult: (T) -> Unit,
    )

    private val lock = Any()
    private var isRunning = false
    private var pendingTask: Task<T>? = null

    fun submit(compute: () -> T, onResult: (T) -> Unit) {
        val shouldStart = synchronized(lock) {
            // Replaces any task still waiting, so the older one never runs.
            pendingTask = Task(compute, onResult)
            if (isRunning) {
                false
            } else {
                isRunning = true
                true
            }
        }
        if (shouldStart) {
            executor.execute { drain() }
        }
    }

    private fun drain() {
        try {
            while (true) {
                val task = synchronized(lock) {
                    val next = pendingTask
                    pendingTask = null
                    next
                } ?: break

                val result = task.compute()
                // A newer snapshot is already queued, so this result is stale and is dropped.
                if (synchronized(lock) { pendingTask == null }) {
                    task.onResult(result)
                }
            }
        } finally {
            // Runs even if compute or onResult throws. It clears isRunning unless work is pending,
            // so the next submit can start a drain, and it reschedules a drain if work is pending.
            val shouldContinue = synchronized(lock) {
                val hasPendingTask = pendingTask != null
                isRunning = hasPendingTask
                hasPendingTask
            }
            if (shouldContinue) {
                executor.execute { drain() }
            }
        }
    }
}
