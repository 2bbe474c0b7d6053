/*
 * Collects usage counts on one low-priority daemon thread that alone reads and writes every
 * mutable field here, so no locking is used. initialize must come first: counts recorded before
 * its task sets state are dropped. Each count updates memory and arms one delayed disk write,
 * while a periodic flush saves the state and sends pending rows, backing off when a send is
 * rejected.
 */
package com.valmetia.imemodule.metrics

import android.content.Context
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

object UsageMetrics {
    /**
     * One thread serializes all field access; daemon status keeps it from holding the process
     * open.
     */
    private val worker: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { task ->
            Thread(task, "usage-metrics").apply {
                isDaemon = true
                priority = Thread.MIN_PRIORITY
            }
        }
    private var initialized = false
    private var state: UsageMetricsState? = null
    private var store: UsageMetricsFileStore? = null
    private var checkpoint: ScheduledFuture<*>? = null
    private var transport: UsageMetricsTransport? = null
    private var inFlight = false
    /**
     * Backoff in seconds: starts at 60, doubles after each rejected send up to 900, and returns to
     * 60 after an accepted one.
     */
    private var retrySeconds = 60L
    /**
     * System.nanoTime deadline before which no new send starts; 0 lets the first flush send at
     * once.
     */
    private var nextAttemptNanos = 0L

    /** Loads retained metrics, counts the launch and schedules periodic flushes. */
    fun initialize(context: Context) {
        val appContext = context.applicationContext
        // Taken on the caller's thread so the launch is dated when initialize was called, not when
        // the worker runs it.
        val launchedAt = System.currentTimeMillis()
        worker.execute {
            if (initialized) return@execute
            initialized = true
            runCatching {
                val directory = File(appContext.noBackupFilesDir, "usage-metrics-v1")
                val fileStore = UsageMetricsFileStore(directory)
                // A failed read or a null result yields a fresh state with a new random id.
                val recovered = runCatching { fileStore.read() }.getOrNull() ?: UsageMetricsState(
                    anonymousId = UUID.randomUUID().toString(),
                    activationDay = UsageMetricsState.chinaDay(launchedAt),
                )
                store = fileStore
                state = recovered.add(launchedAt)
                fileStore.write(state!!)
                transport = UsageMetricsTransport(
                    origin = "https://usage-metrics.example",
                    buildType = "debug",
                    appVersion = "0.0.2",
                )
                // The first periodic flush comes 60 seconds in; the direct call below covers
                // startup.
                worker.scheduleAtFixedRate(
                    ::safelyFlush,
                    60L,
                    60L,
                    TimeUnit.SECONDS,
                )
                safelyFlush()
            }
        }
    }

    /** Records one keyboard presentation. */
    fun keyboardShown() {
        add(shows = 1L)
    }

    /** Records a count of input characters without retaining text content. */
    fun inputCharacters(count: Long) {
        // Zero and negative counts are ignored.
        if (count > 0L) add(characters = count)
    }

    /** Records one assistant call. */
    fun assistantCalled() {
        add(calls = 1L)
    }

    /** Checkpoints retained metrics immediately and tries to send pending rows. */
    fun checkpointAndFlush() {
        worker.execute(::safelyFlush)
    }

    private fun add(shows: Long = 0L, characters: Long = 0L, calls: Long = 0L) {
        val occurredAt = System.currentTimeMillis()
        worker.execute {
            val current = state ?: return@execute
            state = current.add(occurredAt, shows, characters, calls)
            // Counts within the 5-second window share one write, e.g. ten keystrokes in 2 seconds
            // cause a single checkpoint.
            if (checkpoint == null) {
                checkpoint = worker.schedule({
                    // Cleared before writing so a count arriving afterwards schedules a new
                    // checkpoint.
                    checkpoint = null
                    state?.let { runCatching { store?.write(it) } }
                }, 5L, TimeUnit.SECONDS)
            }
        }
    }

    private fun safelyFlush() {
        runCatching {
            val current = state ?: return
            val pending = current.pending()
            if (pending.isEmpty()) return
            // Saved on every flush with pending rows, even when backoff then skips sending.
            store?.write(current)
            if (inFlight || System.nanoTime() < nextAttemptNanos) return
            inFlight = true
            // Set before sending, so even an accepted send keeps the next attempt at least
            // retrySeconds away.
            nextAttemptNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(retrySeconds)
            val currentTransport = transport
            if (currentTransport == null) {
                inFlight = false
                return
            }
            // The callback's work is queued onto the worker so state changes stay on that one
            // thread.
            currentTransport.send(current, pending) { accepted ->
                worker.execute {
                    inFlight = false
                    if (accepted) {
                        state = state?.acknowledge(pending)
                        state?.let { persisted ->
                            runCatching { store?.write(persisted) }
                        }
                        retrySeconds = 60L
                    } else {
                        // Example: 60, 120, 240, 480, 900, then it stays at 900 seconds.
                        retrySeconds = (retrySeconds * 2).coerceAtMost(15L * 60L)
                        nextAttemptNanos =
                            System.nanoTime() + TimeUnit.SECONDS.toNanos(retrySeconds)
                    }
                }
            }
        }.onFailure {
            // Any throw before the send clears the flag so later flushes can try again.
            inFlight = false
        }
    }
}
