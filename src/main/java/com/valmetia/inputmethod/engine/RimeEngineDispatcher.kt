/*
 * Serializes commands to an input engine backend on one worker executor and hands each outcome to
 * a callback on a separate delivery executor. Each submitted command is sorted by its command
 * class into one of three lanes: a FIFO queue for critical and barrier work, a single latest-wins
 * slot for page requests, and a single association slot that only becomes runnable after a quiet
 * window. The pump runs at most one command at a time. It checks the command's generation,
 * revisions and request id against shared atomic counters to decide whether its snapshot still
 * applies. Callers start a generation per editor session, submit work tagged with it, and close
 * the dispatcher to cancel pending work and run Destroy on the worker.
 */
package com.valmetia.inputmethod.engine

import android.os.Looper
import com.valmetia.imemodule.performance.ImePerformanceTrace
import java.io.Closeable
import java.util.ArrayDeque
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Owns scheduling state for one backend; the lock guards the lane fields, while the atomic
 * counters are also read without it by the backend's currency callback and by the delivery tasks.
 */
internal class RimeEngineDispatcher(
    private val backend: EngineBackend,
    private val worker: ScheduledExecutorService,
    private val deliveryExecutor: Executor,
    private val associationQuietWindowMs: Long = DEFAULT_ASSOCIATION_QUIET_WINDOW_MS
) : Closeable {

    private val lock = Any()
    /**
     * FIFO of CRITICAL and BARRIER commands; nothing ever drops an entry from it except pump,
     * beginGeneration and close, so these run in submit order.
     */
    private val criticalQueue = ArrayDeque<QueuedCommand>()
    /**
     * At most one PAGE command waits; a newer non-duplicate page replaces it and the replaced one
     * is delivered as REPLACED.
     */
    private var pendingPage: QueuedCommand? = null
    private var pendingAssociation: QueuedCommand? = null
    /**
     * Set only by the wake timer once the pending association has sat untouched for the quiet
     * window; nextWorkLocked ignores pendingAssociation while this is false.
     */
    private var associationReady = false
    private var associationWake: ScheduledFuture<*>? = null
    /**
     * Coalesces pump scheduling so at most one pump task is queued on the worker at a time.
     */
    private var pumpScheduled = false
    /**
     * True from the moment pump takes a command until finishRunningCommand, which keeps a second
     * pump from starting a command concurrently.
     */
    private var executing = false
    private var runningCommand: QueuedCommand? = null

    /**
     * Shared by submit, executeBlocking and close, so every context gets a distinct, increasing
     * sequence.
     */
    private val nextSequence = AtomicLong(0L)
    /**
     * Starts at 1 and only grows; any context whose editorGeneration differs from it is treated as
     * stale everywhere.
     */
    private val editorGeneration = AtomicLong(1L)
    /**
     * Sequence of the newest critical or barrier command that produces a UI snapshot; 0 means none
     * in this generation.
     */
    private val latestCriticalUiSequence = AtomicLong(0L)
    /**
     * Request ids mark which association and which page are the newest; older contexts fail the
     * equality checks in isContextCurrent and shouldApplySnapshot.
     */
    private val latestAssociationRequestId = AtomicLong(0L)
    private val latestPageRequestId = AtomicLong(0L)
    /**
     * Bumped by every critical, barrier, blocking, invalidation and generation change; page and
     * association work captured under an older value is rejected.
     */
    private val stateRevision = AtomicLong(0L)
    private val candidateRevision = AtomicLong(0L)
    private val closed = AtomicBoolean(false)
    /**
     * Holds the last accepted snapshot; cancellation and failure deliveries reuse it because they
     * have no execution of their own.
     */
    private val latestSnapshotRef = AtomicReference(EngineSnapshot.EMPTY)

    val latestSnapshot: EngineSnapshot
        get() = latestSnapshotRef.get()

    val currentGeneration: Long
        get() = editorGeneration.get()

    /**
     * Raises the generation and every revision, empties all three lanes and returns the new
     * generation for callers to pass to submit. Cancellations are reported after the lock is
     * released so callbacks never run under it.
     */
    fun beginGeneration(): Long {
        val newGeneration: Long
        val cancelled = synchronized(lock) {
            newGeneration = editorGeneration.incrementAndGet()
            stateRevision.incrementAndGet()
            candidateRevision.incrementAndGet()
            latestCriticalUiSequence.set(0L)
            latestAssociationRequestId.incrementAndGet()
            latestPageRequestId.incrementAndGet()
            clearQueuedWorkLocked()
        }
        cancelled.forEach { deliverCancelled(it, EngineCancellationReason.GENERATION_CHANGED) }
        return newGeneration
    }

    /**
     * Stales pending and in-flight page and association work without touching the critical queue
     * or the generation, so queued critical commands still run.
     */
    fun invalidateContextWork(
        reason: EngineCancellationReason = EngineCancellationReason.USER_STATE_CHANGED
    ) {
        if (closed.get()) return
        val cancelled = synchronized(lock) {
            stateRevision.incrementAndGet()
            candidateRevision.incrementAndGet()
            latestAssociationRequestId.incrementAndGet()
            latestPageRequestId.incrementAndGet()
            clearContextWorkLocked()
        }
        cancelled.forEach { deliverCancelled(it, reason) }
    }

    /**
     * Queues a command for the current generation and returns its sequence; a mismatched
     * targetGeneration yields a sequence but no queuing and no callback. Cancellations caused by
     * this call are collected under the lock and delivered after it is released.
     */
    fun submit(
        command: EngineCommand,
        targetGeneration: Long = editorGeneration.get(),
        deliver: (EngineDelivery) -> Unit = {}
    ): Long {
        if (closed.get()) {
            throw IllegalStateException("Rime engine dispatcher is closed")
        }
        val sequence = nextSequence.incrementAndGet()
        // The trace event active on the calling thread is carried along so pump and deliverResult
        // can re-enter it on other threads.
        val eventId = ImePerformanceTrace.currentEvent() ?: 0L
        val cancelled = mutableListOf<CancelledCommand>()
        synchronized(lock) {
            // Closing increments the generation under the same lock, so no task can
            // be enqueued after close has been decided.
            if (targetGeneration != editorGeneration.get()) {
                // A command aimed at an older generation is dropped silently: nothing is queued,
                // traced or delivered, although the sequence number is still consumed.
                return sequence
            }
            if (closed.get()) {
                throw IllegalStateException("Rime engine dispatcher is closed")
            }
            val workKind = workKind(command)
            val activeWork = runningCommand
            // Captured before enqueueing so the trace can note when critical work has to wait
            // behind a running page or association command.
            val activeBlockerKind = activeWork?.context?.workKind?.takeIf {
                it == EngineWorkKind.ASSOCIATION || it == EngineWorkKind.PAGE
            }
            val currentContext = when (workKind) {
                EngineWorkKind.CRITICAL,
                EngineWorkKind.BARRIER -> {
                    // Critical and barrier work makes all pending context-bound work
                    // stale before it can enter the queue. An in-flight result is
                    // rejected by these revisions when it returns.
                    val stateRevisionValue = stateRevision.incrementAndGet()
                    val candidateRevisionValue = candidateRevision.incrementAndGet()
                    // Only UI-producing commands claim latestCriticalUiSequence, so a non-UI
                    // command cannot make an earlier UI command's snapshot look stale.
                    if (command.producesUiSnapshot) {
                        latestCriticalUiSequence.set(sequence)
                    }
                    latestAssociationRequestId.incrementAndGet()
                    latestPageRequestId.incrementAndGet()
                    cancelled += clearContextWorkLocked().map {
                        CancelledCommand(it, cancellationReasonForInvalidatedWork(command))
                    }
                    EngineTaskContext(
                        sequence = sequence,
                        editorGeneration = targetGeneration,
                        stateRevision = stateRevisionValue,
                        candidateRevision = candidateRevisionValue,
                        requestId = sequence,
                        workKind = workKind
                    )
                }
                EngineWorkKind.PAGE -> EngineTaskContext(
                    sequence = sequence,
                    editorGeneration = targetGeneration,
                    stateRevision = stateRevision.get(),
                    candidateRevision = candidateRevision.get(),
                    requestId = latestPageRequestId.get() + 1L,
                    workKind = workKind
                )
                // Unlike pages, the association id is claimed at once, so any association already
                // running becomes stale as soon as a newer one arrives.
                EngineWorkKind.ASSOCIATION -> EngineTaskContext(
                    sequence = sequence,
                    editorGeneration = targetGeneration,
                    stateRevision = stateRevision.get(),
                    candidateRevision = candidateRevision.get(),
                    requestId = latestAssociationRequestId.incrementAndGet(),
                    workKind = workKind
                )
            }
            val queued = QueuedCommand(command, currentContext, eventId, deliver)
            when (workKind) {
                EngineWorkKind.CRITICAL,
                EngineWorkKind.BARRIER -> {
                    criticalQueue.addLast(queued)
                    schedulePumpLocked()
                }
                EngineWorkKind.PAGE -> {
                    // A page request matching the revisions of the pending or running
                    // page is dropped, so it neither takes a new request id nor
                    // invalidates the identical request.
                    val duplicatePendingPage =
                        pendingPage?.context?.stateRevision == queued.context.stateRevision &&
                            pendingPage?.context?.candidateRevision ==
                                queued.context.candidateRevision
                    val duplicateRunningPage =
                        runningCommand?.context?.workKind == EngineWorkKind.PAGE &&
                            runningCommand?.context?.stateRevision ==
                                queued.context.stateRevision &&
                            runningCommand?.context?.candidateRevision ==
                                queued.context.candidateRevision

                    // Duplicates compare only revisions, not command content, so two different
                    // page commands at the same revisions count as duplicates and the newer one is
                    // the one dropped.
                    if (duplicatePendingPage || duplicateRunningPage) {
                        cancelled += CancelledCommand(queued, EngineCancellationReason.REPLACED)
                    } else {
                        pendingPage?.let {
                            cancelled += CancelledCommand(it, EngineCancellationReason.REPLACED)
                        }
                        pendingPage = queued
                        latestPageRequestId.set(currentContext.requestId)
                        schedulePumpLocked()
                    }
                }
                EngineWorkKind.ASSOCIATION -> {
                    pendingAssociation?.let {
                        cancelled += CancelledCommand(it, EngineCancellationReason.REPLACED)
                    }
                    pendingAssociation = queued
                    // A replacement restarts the quiet window; the new association cannot run
                    // until the timer for its own request id fires.
                    associationReady = false
                    scheduleAssociationWakeLocked(currentContext.requestId)
                }
            }
            recordScheduling(queued, "enqueue", queueDepthLocked())

            // Pump starts one command at a time, so a critical arriving during a running page or
            // association cannot start before that command returns.
            if ((workKind == EngineWorkKind.CRITICAL ||
                    workKind == EngineWorkKind.BARRIER) &&
                activeBlockerKind != null
            ) {
                recordScheduling(
                    queued,
                    "blocked_by_inflight",
                    queueDepthLocked(),
                    blockerKind = activeBlockerKind.name
                )
            }
        }
        cancelled.forEach { deliverCancelled(it.queued, it.reason) }
        return sequence
    }

    /**
     * Runs one command directly on the worker and waits for it, bypassing the lanes and staleness
     * checks; the returned snapshot is always stored. It throws from a main-looper thread, after a
     * timeout, or with the backend's own throwable.
     */
    fun executeBlocking(
        command: EngineCommand,
        timeoutSeconds: Long = 30L
    ): EngineExecution {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw IllegalStateException("Blocking Rime startup on main thread")
        }
        if (closed.get()) {
            throw IllegalStateException("Rime engine dispatcher is closed")
        }
        val latch = CountDownLatch(1)
        val result = AtomicReference<EngineExecution?>(null)
        val error = AtomicReference<Throwable?>(null)
        val sequence = nextSequence.incrementAndGet()
        val accepted: EngineTaskContext
        // Raises both revisions so page and association contexts captured earlier stop being
        // current once this command is accepted.
        synchronized(lock) {
            stateRevision.incrementAndGet()
            candidateRevision.incrementAndGet()
            accepted = EngineTaskContext(
                sequence = sequence,
                editorGeneration = editorGeneration.get(),
                stateRevision = stateRevision.get(),
                candidateRevision = candidateRevision.get(),
                requestId = sequence,
                workKind = workKind(command)
            )
        }
        worker.execute {
            try {
                val execution =
                    backend.execute(command, accepted) { isContextCurrent(accepted) }
                latestSnapshotRef.set(execution.snapshot)
                result.set(execution)
            } catch (throwable: Throwable) {
                error.set(throwable)
            } finally {
                latch.countDown()
            }
        }
        // On timeout the worker task is not withdrawn; it may still run later and store its
        // snapshot.
        if (!latch.await(timeoutSeconds, TimeUnit.SECONDS)) {
            throw IllegalStateException("Timed out starting Rime engine")
        }
        error.get()?.let { throw it }
        return requireNotNull(result.get())
    }

    /**
     * Runs once; the generation bump under the lock stops submit from enqueuing anything
     * afterwards. Pending work is cancelled, Destroy is handed to the worker behind any task
     * already there, and the worker is then shut down.
     */
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        val (queued, barrier) = synchronized(lock) {
            val generation = editorGeneration.incrementAndGet()
            stateRevision.incrementAndGet()
            candidateRevision.incrementAndGet()
            latestAssociationRequestId.incrementAndGet()
            latestPageRequestId.incrementAndGet()
            val cancelled = clearQueuedWorkLocked()
            val sequence = nextSequence.incrementAndGet()
            // Destroy gets a BARRIER context in the new generation, so isContextCurrent reports it
            // current while it runs.
            cancelled to EngineTaskContext(
                sequence = sequence,
                editorGeneration = generation,
                stateRevision = stateRevision.get(),
                candidateRevision = candidateRevision.get(),
                requestId = sequence,
                workKind = EngineWorkKind.BARRIER
            )
        }
        // These callbacks are filtered out by the closed and generation checks in
        // deliverCancelled, so only the trace sees them.
        queued.forEach { deliverCancelled(it, EngineCancellationReason.GENERATION_CHANGED) }
        try {
            // Destroy runs on the worker after all queued work has been cancelled.
            worker.execute { backend.execute(EngineCommand.Destroy, barrier) }
        } catch (_: RejectedExecutionException) {
            // A worker that no longer accepts tasks is ignored on close.
        }
        worker.shutdown()
    }

    /**
     * Takes the highest-priority runnable command, executes it outside the lock, decides whether
     * its snapshot still applies, and hands the outcome to the delivery executor. Exceptions
     * become FAILED deliveries, while other throwables propagate after the running state is
     * cleared.
     */
    private fun pump() {
        val queued = synchronized(lock) {
            pumpScheduled = false
            // Returning here while executing is safe because finishRunningCommand schedules
            // another pump whenever work is left.
            if (closed.get() || executing) return
            nextWorkLocked()?.also {
                executing = true
                runningCommand = it
            }
        } ?: return
        // Time from QueuedCommand construction to start, in microseconds; for an association this
        // includes the quiet window.
        val queueWaitUs = (System.nanoTime() - queued.enqueuedNs) / 1_000L
        recordScheduling(
            queued,
            "start",
            synchronized(lock) { queueDepthLocked() },
            queueWaitUs = queueWaitUs
        )

        val backendStartedNs = System.nanoTime()
        val execution = try {
            ImePerformanceTrace.withEvent(queued.eventId) {
                backend.execute(queued.command, queued.context) {
                    isContextCurrent(queued.context)
                }
            }
        } catch (_: Exception) {
            recordScheduling(
                queued,
                "failed",
                synchronized(lock) { queueDepthLocked() },
                backendDurationUs = (System.nanoTime() - backendStartedNs) / 1_000L
            )
            finishRunningCommand()
            deliverFailure(queued)
            return
        } catch (error: Throwable) {
            finishRunningCommand()
            throw error
        }
        // Checked without the lock, so a generation change or invalidation that lands just after
        // this check still lets the snapshot be stored.
        val accepted = shouldApplySnapshot(queued)
        if (accepted) {
            latestSnapshotRef.set(execution.snapshot)
        }
        recordScheduling(
            queued,
            if (accepted) "finish" else "stale_result",
            synchronized(lock) { queueDepthLocked() },
            backendDurationUs = (System.nanoTime() - backendStartedNs) / 1_000L
        )
        // The snapshot is applied before the next command becomes eligible;
        // notification runs on the delivery executor.
        finishRunningCommand()
        deliverResult(queued, execution, accepted)
    }

    /**
     * Clears the running slot and reschedules the pump only if work can start now; a not-yet-ready
     * association waits for its wake timer instead.
     */
    private fun finishRunningCommand() {
        synchronized(lock) {
            executing = false
            runningCommand = null
            if (hasImmediateWorkLocked()) {
                schedulePumpLocked()
            }
        }
    }

    /**
     * Priority is critical queue first, then the pending page, then a ready association. Example:
     * with two criticals, a page and a ready association queued, the next four pumps run the
     * criticals in order, then the page, then the association.
     */
    private fun nextWorkLocked(): QueuedCommand? {
        criticalQueue.pollFirst()?.let { return it }
        pendingPage?.let { page ->
            pendingPage = null
            return page
        }
        if (associationReady) {
            associationReady = false
            val association = pendingAssociation
            pendingAssociation = null
            return association
        }
        return null
    }

    /**
     * Must stay in step with nextWorkLocked, or a pump could be scheduled with nothing to take or
     * skipped while work waits.
     */
    private fun hasImmediateWorkLocked(): Boolean {
        return criticalQueue.isNotEmpty() ||
            pendingPage != null ||
            (associationReady && pendingAssociation != null)
    }

    /**
     * If the worker rejects the task, the flag is cleared so a later call can try again.
     */
    private fun schedulePumpLocked() {
        if (!pumpScheduled && !closed.get()) {
            pumpScheduled = true
            try {
                worker.execute(::pump)
            } catch (_: RejectedExecutionException) {
                pumpScheduled = false
            }
        }
    }

    /**
     * Replaces any earlier wake timer with one that fires after the quiet window; cancel(false)
     * lets a timer that has already started finish its body.
     */
    private fun scheduleAssociationWakeLocked(requestId: Long) {
        associationWake?.cancel(false)
        try {
            associationWake = worker.schedule({
                synchronized(lock) {
                    associationWake = null
                    val pending = pendingAssociation
                    // The request id check keeps an older timer that was already running from
                    // marking a newer association ready. Example: a wake for id 3 finds pending id
                    // 4 and does nothing.
                    if (!closed.get() &&
                        pending != null &&
                        pending.context.requestId == requestId &&
                        isContextCurrent(pending.context)
                    ) {
                        associationReady = true
                        schedulePumpLocked()
                    }
                }
            }, associationQuietWindowMs, TimeUnit.MILLISECONDS)
        } catch (_: RejectedExecutionException) {
            associationWake = null
        }
    }

    /**
     * Removes page and association work and the wake timer, returning the removed commands so the
     * caller can report them outside the lock.
     */
    private fun clearContextWorkLocked(): List<QueuedCommand> {
        val cancelled = mutableListOf<QueuedCommand>()
        pendingAssociation?.let { cancelled += it }
        pendingAssociation = null
        associationReady = false
        associationWake?.cancel(false)
        associationWake = null
        pendingPage?.let { cancelled += it }
        pendingPage = null
        return cancelled
    }

    /**
     * Context work is listed first, then critical commands in queue order, which is the order
     * their cancellations are delivered.
     */
    private fun clearQueuedWorkLocked(): List<QueuedCommand> {
        val cancelled = mutableListOf<QueuedCommand>()
        cancelled += clearContextWorkLocked()
        while (criticalQueue.isNotEmpty()) {
            cancelled += criticalQueue.removeFirst()
        }
        return cancelled
    }

    /**
     * Decides whether a finished command's snapshot becomes latestSnapshot. Any generation change
     * rejects it; a UI-producing critical is kept only if no later UI-producing critical was
     * submitted. Example: UI criticals with sequences 7 and 9 both queued means 7's result is
     * STALE.
     */
    private fun shouldApplySnapshot(queued: QueuedCommand): Boolean {
        if (queued.context.editorGeneration != editorGeneration.get()) return false
        return when (queued.context.workKind) {
            EngineWorkKind.CRITICAL,
            EngineWorkKind.BARRIER ->
                !queued.command.producesUiSnapshot ||
                    queued.context.sequence == latestCriticalUiSequence.get()
            // Page and association results also need both revisions unchanged since they were
            // captured, so any later critical, barrier, blocking call or invalidation rejects
            // them.
            EngineWorkKind.PAGE ->
                queued.context.requestId == latestPageRequestId.get() &&
                    queued.context.stateRevision == stateRevision.get() &&
                    queued.context.candidateRevision == candidateRevision.get()
            EngineWorkKind.ASSOCIATION ->
                queued.context.requestId == latestAssociationRequestId.get() &&
                    queued.context.stateRevision == stateRevision.get() &&
                    queued.context.candidateRevision == candidateRevision.get()
        }
    }

    /**
     * Passed to the backend as a polling callback; critical and barrier work stay current for the
     * whole generation, while page and association work lose currency when newer work or a
     * revision bump arrives.
     */
    private fun isContextCurrent(context: EngineTaskContext): Boolean {
        if (context.editorGeneration != editorGeneration.get()) return false
        return when (context.workKind) {
            EngineWorkKind.CRITICAL,
            EngineWorkKind.BARRIER -> true
            EngineWorkKind.PAGE ->
                context.requestId == latestPageRequestId.get() &&
                    context.stateRevision == stateRevision.get() &&
                    context.candidateRevision == candidateRevision.get()
            EngineWorkKind.ASSOCIATION ->
                context.requestId == latestAssociationRequestId.get() &&
                    context.stateRevision == stateRevision.get() &&
                    context.candidateRevision == candidateRevision.get()
        }
    }

    /**
     * Delivery is re-checked on the delivery executor, so a result from a superseded generation or
     * a closed dispatcher produces no callback at all, not even a STALE one.
     */
    private fun deliverResult(
        queued: QueuedCommand,
        execution: EngineExecution,
        accepted: Boolean
    ) {
        deliveryExecutor.execute {
            if (queued.context.editorGeneration == editorGeneration.get() && !closed.get()) {
                ImePerformanceTrace.withEvent(queued.eventId) {
                    queued.deliver(
                        EngineDelivery(
                            execution = execution,
                            applySnapshot = accepted,
                            outcome = if (accepted) {
                                EngineDeliveryOutcome.APPLIED
                            } else {
                                EngineDeliveryOutcome.STALE
                            }
                        )
                    )
                }
            }
        }
    }

    /**
     * Traces the cancellation right away, but the callback only runs if the command's generation
     * is still current when the delivery task executes.
     */
    private fun deliverCancelled(queued: QueuedCommand, reason: EngineCancellationReason) {
        recordScheduling(queued, "cancel_before_start", synchronized(lock) { queueDepthLocked() })
        deliveryExecutor.execute {
            if (queued.context.editorGeneration == editorGeneration.get() && !closed.get()) {
                queued.deliver(
                    EngineDelivery(
                        execution = EngineExecution(latestSnapshotRef.get()),
                        applySnapshot = false,
                        outcome = EngineDeliveryOutcome.CANCELLED_BEFORE_START,
                        cancellationReason = reason
                    )
                )
            }
        }
    }

    /**
     * Reports a backend exception with the latest accepted snapshot and applySnapshot false, so
     * callers keep their current state.
     */
    private fun deliverFailure(queued: QueuedCommand) {
        deliveryExecutor.execute {
            if (queued.context.editorGeneration == editorGeneration.get() && !closed.get()) {
                queued.deliver(
                    EngineDelivery(
                        execution = EngineExecution(latestSnapshotRef.get()),
                        applySnapshot = false,
                        outcome = EngineDeliveryOutcome.FAILED
                    )
                )
            }
        }
    }

    /**
     * Counts waiting commands only; the running command is not included, and the page and
     * association slots add at most one each.
     */
    private fun queueDepthLocked(): Int {
        return criticalQueue.size +
            (if (pendingPage == null) 0 else 1) +
            (if (pendingAssociation == null) 0 else 1)
    }

    /**
     * Forwards one scheduling event to the trace; -1 for the wait or duration marks a value not
     * measured for that action.
     */
    private fun recordScheduling(
        queued: QueuedCommand,
        action: String,
        queueDepth: Int,
        queueWaitUs: Long = -1L,
        backendDurationUs: Long = -1L,
        blockerKind: String = "NONE"
    ) {
        ImePerformanceTrace.recordEngineScheduling(
            action = action,
            workKind = queued.context.workKind.name,
            requestId = queued.context.requestId,
            editorGeneration = queued.context.editorGeneration,
            stateRevision = queued.context.stateRevision,
            candidateRevision = queued.context.candidateRevision,
            queueDepth = queueDepth,
            queueWaitUs = queueWaitUs,
            backendDurationUs = backendDurationUs,
            blockerKind = blockerKind
        )
    }

    /**
     * Maps each command class onto the lane that decides its queuing, cancellation and staleness
     * rules.
     */
    private fun workKind(command: EngineCommand): EngineWorkKind = when (command.commandClass) {
        EngineCommandClass.INTERACTIVE_STATEFUL -> EngineWorkKind.CRITICAL
        EngineCommandClass.CONTEXT_BOUND_CANCELLABLE -> EngineWorkKind.PAGE
        EngineCommandClass.LIFECYCLE_BARRIER -> EngineWorkKind.BARRIER
        EngineCommandClass.SPECULATIVE_LATEST_ONLY -> EngineWorkKind.ASSOCIATION
    }

    /**
     * Chooses the reason reported for page and association work cleared by a critical or barrier
     * command: resets and option changes settle internal state, lifecycle commands count as
     * generation changes, and any other command is a user state change.
     */
    private fun cancellationReasonForInvalidatedWork(
        command: EngineCommand
    ): EngineCancellationReason = when (command) {
        EngineCommand.Reset,
        is EngineCommand.SetOptions,
        is EngineCommand.SetCharCase -> EngineCancellationReason.INTERNAL_STATE_SETTLING
        is EngineCommand.Initialize,
        is EngineCommand.SelectSchema,
        EngineCommand.Destroy -> EngineCancellationReason.GENERATION_CHANGED
        else -> EngineCancellationReason.USER_STATE_CHANGED
    }

    /**
     * Pairs a command with its captured context, trace event and callback; enqueuedNs is taken at
     * construction and feeds the queue-wait measurement in pump.
     */
    private data class QueuedCommand(
        val command: EngineCommand,
        val context: EngineTaskContext,
        val eventId: Long,
        val deliver: (EngineDelivery) -> Unit,
        val enqueuedNs: Long = System.nanoTime()
    )

    private data class CancelledCommand(
        val queued: QueuedCommand,
        val reason: EngineCancellationReason
    )

    companion object {
        /**
         * Quiet window in milliseconds that an association must wait, without being replaced,
         * before it may run.
         */
        private const val DEFAULT_ASSOCIATION_QUIET_WINDOW_MS = 32L

        /**
         * Defaults to a single-thread scheduled worker and a delivery executor that runs callbacks
         * inline on whichever thread delivers them.
         */
        internal fun createForTests(
            backend: EngineBackend,
            worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(),
            deliveryExecutor: Executor = Executor { it.run() },
            associationQuietWindowMs: Long = DEFAULT_ASSOCIATION_QUIET_WINDOW_MS
        ): RimeEngineDispatcher {
            return RimeEngineDispatcher(
                backend = backend,
                worker = worker,
                deliveryExecutor = deliveryExecutor,
                associationQuietWindowMs = associationQuietWindowMs
            )
        }
    }
}
