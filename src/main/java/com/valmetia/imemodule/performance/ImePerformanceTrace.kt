/*
 * Collects input-method latency samples, lifecycle-integrity tallies, pointer, tap and
 * engine-scheduling counters inside one singleton, and logs them as summary lines when a session
 * ends. startSession bumps a generation number and clears all per-session state. Each touch then
 * gets an eventId from newEvent, which tags its session and pointer count and records a "down".
 * markInputStart, markTouchUp, markProcessed, markCancelled and markCandidateVisible advance that
 * event through its lifecycle and release its map entries. begin/end, measure and withEvent time
 * synchronous stages against the thread's current event. endSession dumps every summary before it
 * clears the maps, so that order must stay.
 */
package com.valmetia.imemodule.performance

import android.os.Build
import android.os.SystemClock
import android.os.Trace
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.valmetia.imemodule.BuildConfig
import com.valmetia.inputmethod.engine.RimeThreadAudit
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong

/**
 * 性能追踪总开关。COUNTERS 模式只维护低开销计数；SAMPLED_TRACE 模式额外写入 systrace section。
 */
object ImePerformanceTrace {
    private const val TAG = "ImePerf"
    // 等待候选可见的事件数上限，避免漏回收的输入流无限占用内存。
    private const val MAX_PENDING_VISIBLE_EVENTS = 256

    // 本次会话内有候选渲染的帧数。
    private val candidateRenderFrameCount = AtomicLong()

    /**
     * Holds the frame time of the last candidate render. MIN_VALUE acts as a "no frame yet"
     * marker, so the first render of a session starts a new frame. It is only changed under the
     * lock of recordCandidateRender or by startSession.
     */
    private var lastCandidateRenderFrame = Long.MIN_VALUE

    /**
     * Counts renders seen for lastCandidateRenderFrame. It is reset to zero whenever the frame
     * time changes.
     */
    private var rendersInCurrentFrame = 0L

    // 触点 id 到 pointer_sequence 的映射。
    private val activePointerSequences = ConcurrentHashMap<Int, Long>()

    // 每个 eventId 尚未结束的生命周期完整性状态。
    private val integrityStates = ConcurrentHashMap<Long, IntegrityState>()

    // 按 pointer 统计 down/up/cancel/result 次数及异常。
    private val pointerDownCount = AtomicLong()
    private val pointerUpCount = AtomicLong()
    private val pointerCancelCount = AtomicLong()
    private val pointerResultCount = AtomicLong()
    private val pointerActiveMax = AtomicLong()
    private val pointerDuplicateDownCount = AtomicLong()
    private val pointerOrphanUpCount = AtomicLong()
    private val pointerMappedDownCount = AtomicLong()
    private val pointerDurationMaxMs = AtomicLong()
    private val pointerResultMax = AtomicLong()
    private val pointerSequenceMismatchCount = AtomicLong()
    private val pointerMotionCancelCount = AtomicLong()

    // 受控点击中各阶段按键判定的计数。
    private val controlledTapCount = AtomicLong()
    private val tapUpRemapChangedCount = AtomicLong()
    private val tapUpRemapErrorCount = AtomicLong()
    private val tapDownAlreadyWrongCount = AtomicLong()
    private val tapBaselineWrongCount = AtomicLong()
    private val tapUpStableWrongCount = AtomicLong()
    private val tapActualSettledWrongCount = AtomicLong()
    private val tapHysteresis0WrongCount = AtomicLong()
    private val tapHysteresis5WrongCount = AtomicLong()
    private val tapHysteresis10WrongCount = AtomicLong()
    private val tapHysteresis15WrongCount = AtomicLong()
    private val tapHistoricalMoveSampleCount = AtomicLong()
    private val tapCurrentMoveSampleCount = AtomicLong()
    private val tapTapWithHistoricalCount = AtomicLong()
    private val tapPathLengthMilliKeyWidths = AtomicLong()
    private val tapPathLengthMaxMilliKeyWidths = AtomicLong()

    // 引擎任务调度计数。
    private val engineTaskEnqueuedCount = AtomicLong()
    private val engineTaskStartedCount = AtomicLong()
    private val engineTaskCancelledCount = AtomicLong()
    private val engineTaskStaleCount = AtomicLong()
    private val engineTaskQueueWaitMaxUs = AtomicLong()
    private val engineBackendDurationMaxUs = AtomicLong()
    private val engineAssociationInFlightBlockCount = AtomicLong()
    private val enginePageInFlightBlockCount = AtomicLong()
    private val engineQueueDepthMax = AtomicLong()

    /**
     * Resolves the mode from the fixed name "COUNTERS". If valueOf threw for an unknown name,
     * runCatching would fall back to OFF. Every public record method checks this first.
     */
    private val mode: Mode by lazy {
        runCatching { Mode.valueOf("COUNTERS") }
            .getOrDefault(Mode.OFF)
    }

    val enabled: Boolean get() = mode != Mode.OFF

    /**
     * Gates all android.os.Trace calls. The async-section calls also need API 29 (Q) or later.
     */
    private val sampledTraceEnabled: Boolean get() = mode == Mode.SAMPLED_TRACE

    /**
     * Starts at 1 so that 0 can mean "no event" throughout. It is never reset, so ids keep rising
     * across sessions.
     */
    private val nextEventId = AtomicLong(1)
    /**
     * Per-thread current event, set by withEvent. begin, recordRimeContextFetch and
     * recordAdapterFullRefresh read it implicitly.
     */
    private val currentEventId = ThreadLocal<Long?>()
    private val currentGeneration = AtomicLong(0)
    /**
     * Maps an eventId to its input-start time in elapsedRealtime nanoseconds. A key that is
     * present means the event still waits for its candidates to become visible.
     */
    private val inputStartedNs = ConcurrentHashMap<Long, Long>()
    /**
     * FIFO of eventIds in input-start order, used by trimPendingVisibility to drop the oldest
     * pending ones. It can hold ids whose inputStartedNs entry is already gone.
     */
    private val pendingVisibilityOrder = ConcurrentLinkedQueue<Long>()
    /**
     * Session generation captured at newEvent. Samples recorded later for that event keep the
     * session they began in, even after startSession has moved currentGeneration on.
     */
    private val eventGeneration = ConcurrentHashMap<Long, Long>()
    private val eventPointerCount = ConcurrentHashMap<Long, Int>()
    private val rimeContextFetches = ConcurrentHashMap<Long, AtomicLong>()
    /**
     * Global ordering counter for integrity actions, reset per session. upSequence and
     * processedSequence compare against it to detect processed arriving before up.
     */
    private val integritySequence = AtomicLong()
    /**
     * These ten totals accumulate only from finalized (terminal) integrity states.
     * dumpIntegritySummary adds the still-open states on top of them.
     */
    private val integrityTerminalEvents = AtomicLong()
    private val integrityDownCount = AtomicLong()
    private val integrityUpCount = AtomicLong()
    private val integrityProcessedCount = AtomicLong()
    private val integrityCancelledCount = AtomicLong()
    private val integrityMissingUpCount = AtomicLong()
    private val integrityMissingProcessedCount = AtomicLong()
    private val integrityDuplicateProcessedCount = AtomicLong()
    private val integrityOutOfOrderCount = AtomicLong()
    private val integrityMultiPointerEventCount = AtomicLong()

    // 单个 eventId 触发 RimeContext 读取的最大次数。
    private val rimeContextFetchMaxPerKey = AtomicLong()
    // 第一候选页候选数量最大值。
    private val firstPageCountMax = AtomicLong()
    // 有当前事件时候选列表整表刷新的次数。
    private val adapterFullRefreshCount = AtomicLong()

    /**
     * wireName forms the systrace section name "ime.<wireName>#<eventId>" in begin.
     */
    enum class Stage(val wireName: String) {
        HIT_RESOLVE("hit_resolve"),
        GESTURE_BUILD("gesture_build"),
        TOUCH_FEEDBACK("touch_feedback"),
        INPUT_DISPATCH("input_dispatch"),
        ENGINE_QUEUE_WAIT("engine_queue_wait"),
        ENGINE_BACKEND("engine_backend"),
        RIME_PAGE_SIZE("rime_page_size"),
        RIME_PROCESS_KEY("rime_process_key"),
        RIME_CONTEXT("rime_context"),
        RIME_CONTEXT_ENGINE("rime_context_engine"),
        RIME_STATUS("rime_status"),
        CANDIDATES_BUILD("candidates_build"),
        CANDIDATES_RENDER("candidates_render"),
        CANDIDATES_VISIBLE("candidates_visible"),
    }

    private enum class Mode {
        OFF,
        COUNTERS,
        SAMPLED_TRACE,
    }

    /**
     * Snapshot taken by begin so that end can compute elapsed time and report the event's
     * generation and pointer count. This holds even if the maps are cleaned in between.
     */
    data class Token(
        val stage: Stage,
        val eventId: Long,
        val generation: Long,
        val startedNs: Long,
        val candidateCount: Int,
        val pointerCount: Int,
    )

    /**
     * Returns the new generation, or 0 when disabled. Pending async sections must be closed before
     * inputStartedNs is cleared, because closePendingAsyncSections iterates its keys. nextEventId
     * is deliberately left running.
     */
    fun startSession(): Long {
        if (!enabled) return 0L
        closePendingAsyncSections()
        val nextGeneration = currentGeneration.incrementAndGet()
        inputStartedNs.clear()
        eventGeneration.clear()
        eventPointerCount.clear()
        integrityStates.clear()
        integritySequence.set(0)
        resetIntegrityTotals()
        rimeContextFetches.clear()
        rimeContextFetchMaxPerKey.set(0)
        firstPageCountMax.set(0)
        adapterFullRefreshCount.set(0)
        candidateRenderFrameCount.set(0)
        candidateRenderMaxPerFrame.set(0)
        lastCandidateRenderFrame = Long.MIN_VALUE
        rendersInCurrentFrame = 0
        pendingVisibilityOrder.clear()
        activePointerSequences.clear()
        pointerDownCount.set(0)
        pointerUpCount.set(0)
        pointerCancelCount.set(0)
        pointerResultCount.set(0)
        pointerActiveMax.set(0)
        pointerDuplicateDownCount.set(0)
        pointerOrphanUpCount.set(0)
        pointerMappedDownCount.set(0)
        pointerDurationMaxMs.set(0)
        pointerResultMax.set(0)
        pointerSequenceMismatchCount.set(0)
        pointerMotionCancelCount.set(0)
        resetControlledTapCounters()
        engineTaskEnqueuedCount.set(0)
        engineTaskStartedCount.set(0)
        engineTaskCancelledCount.set(0)
        engineTaskStaleCount.set(0)
        engineTaskQueueWaitMaxUs.set(0)
        engineBackendDurationMaxUs.set(0)
        engineAssociationInFlightBlockCount.set(0)
        enginePageInFlightBlockCount.set(0)
        engineQueueDepthMax.set(0)
        RimeThreadAudit.reset()
        ImeLatencyStats.clear()
        Log.i(TAG, "session action=start generation=$nextGeneration")
        return nextGeneration
    }

    /**
     * Logs every summary first and only then clears the per-event maps, so that still-open events
     * show up in the integrity and render dumps. Counters are not reset here; the next
     * startSession does that.
     */
    fun endSession(reason: String) {
        if (!enabled) return
        ImeLatencyStats.dumpSummaries(reason)
        dumpIntegritySummary(reason)
        dumpCandidateRenderSummary(reason)
        dumpPointerSummary(reason)
        dumpControlledTapSummary(reason)
        dumpEngineSchedulingSummary(reason)
        val audit = RimeThreadAudit.snapshot()
        Log.i(TAG, "rime_thread_summary totalCalls=${audit.totalCalls} mainThreadCalls=${audit.mainThreadCalls} reason=$reason")
        closePendingAsyncSections()
        inputStartedNs.clear()
        eventGeneration.clear()
        eventPointerCount.clear()
        integrityStates.clear()
        activePointerSequences.clear()
        rimeContextFetches.clear()
        pendingVisibilityOrder.clear()
        Log.i(TAG, "session action=end generation=${currentGeneration.get()} reason=$reason")
    }

    /**
     * 为一次 down 分配 eventId，记录所属会话和触点数。
     * 这些条目在事件到达终态或候选可见时清理。
     */
    fun newEvent(pointerCount: Int): Long {
        // Returns 0 when disabled, which every mark method treats as "no event". The generation
        // and pointer count are stored before recordIntegrity, so the new IntegrityState picks up
        // this pointerCount.
        if (!enabled) return 0L
        val eventId = nextEventId.getAndIncrement()
        eventGeneration[eventId] = currentGeneration.get()
        eventPointerCount[eventId] = pointerCount
        recordIntegrity(eventId, "down")
        return eventId
    }

    fun currentEvent(): Long? = if (enabled) currentEventId.get() else null

    /**
     * 按当前 eventId 计数 RimeContext 读取次数；startSession 负责清零，
     * 事件终态负责释放对应的 map 条目。
     */
    fun recordRimeContextFetch(firstPageCount: Int) {
        // The per-event count only applies when the thread has a current event. firstPageCountMax
        // is updated even without one. For example, three fetches under event 7 make its count 3
        // and lift rimeContextFetchMaxPerKey to at least 3.
        if (!enabled) return
        currentEvent()?.let { eventId ->
            val count = rimeContextFetches.getOrPut(eventId) { AtomicLong() }.incrementAndGet()
            updateMax(rimeContextFetchMaxPerKey, count)
        }
        updateMax(firstPageCountMax, firstPageCount.toLong())
    }

    /**
     * 只在有当前事件时计数，不区分列表是否真正变化。
     */
    fun recordAdapterFullRefresh() {
        if (!enabled || currentEvent() == null) return
        adapterFullRefreshCount.incrementAndGet()
    }

    /**
     * 按 Choreographer 帧时间统计候选渲染：记录同一帧内的最大渲染次数。
     */
    @Synchronized
    fun recordCandidateRender(frameTimeNanos: Long) {
        // Frames are told apart only by whether the time equals the previous one. Renders at T1,
        // T1, T2 give 2 frames and a per-frame maximum of 2. A frame time that returns after
        // another frame counts as a new frame.
        if (!enabled) return
        if (lastCandidateRenderFrame != frameTimeNanos) {
            lastCandidateRenderFrame = frameTimeNanos
            rendersInCurrentFrame = 0
            candidateRenderFrameCount.incrementAndGet()
        }
        rendersInCurrentFrame++
        updateMax(candidateRenderMaxPerFrame, rendersInCurrentFrame)
    }

    /**
     * 记录引擎任务的调度动作；queueWaitUs/backendDurationUs 为负时不记录对应耗时。
     */
    fun recordEngineScheduling(
        action: String,
        workKind: String,
        requestId: Long,
        editorGeneration: Long,
        stateRevision: Long,
        candidateRevision: Long,
        queueDepth: Int,
        queueWaitUs: Long = -1,
        backendDurationUs: Long = -1,
        blockerKind: String = "NONE",
    ) {
        // Queue depth is tracked for every action, including unrecognised ones. An unknown action,
        // or blocked_by_inflight with a blocker other than ASSOCIATION or PAGE, bumps no counter.
        if (!enabled) return
        updateMax(engineQueueDepthMax, queueDepth.toLong())
        when (action) {
            "enqueue" -> engineTaskEnqueuedCount.incrementAndGet()
            "start" -> engineTaskStartedCount.incrementAndGet()
            "blocked_by_inflight" -> when (blockerKind) {
                "ASSOCIATION" -> engineAssociationInFlightBlockCount.incrementAndGet()
                "PAGE" -> enginePageInFlightBlockCount.incrementAndGet()
            }
            "cancel_before_start" -> engineTaskCancelledCount.incrementAndGet()
            "stale_result" -> engineTaskStaleCount.incrementAndGet()
        }
        // Engine samples carry eventId 0 and pointer count 0. queueDepth takes the argument
        // position that other record calls use for the candidate count.
        if (queueWaitUs >= 0) {
            updateMax(engineTaskQueueWaitMaxUs, queueWaitUs)
            ImeLatencyStats.record(
                Stage.ENGINE_QUEUE_WAIT,
                queueWaitUs,
                0L,
                editorGeneration,
                queueDepth,
                0,
            )
        }
        if (backendDurationUs >= 0) {
            updateMax(engineBackendDurationMaxUs, backendDurationUs)
            ImeLatencyStats.record(
                Stage.ENGINE_BACKEND,
                backendDurationUs,
                0L,
                editorGeneration,
                queueDepth,
                0,
            )
        }
    }

    /**
     * 记录触点按下；同一 pointerId 未抬起又按下时计为 duplicateDown。
     * active map 在 down/up/cancel 之间保留 pointer_sequence。
     */
    fun recordPointerDown(pointerId: Int, sequence: Long, activePointers: Int, hasKey: Boolean) {
        // put returns the previous sequence for this pointerId, so any non-null result means a
        // down arrived while the pointer was still active. The new sequence replaces the old one.
        if (!enabled) return
        if (activePointerSequences.put(pointerId, sequence) != null) {
            pointerDuplicateDownCount.incrementAndGet()
        }
        pointerDownCount.incrementAndGet()
        if (hasKey) pointerMappedDownCount.incrementAndGet()
        updateMax(pointerActiveMax, activePointers.toLong())
    }

    fun recordPointerUp(pointerId: Int, sequence: Long, resultCount: Int, durationMs: Long) {
        if (!enabled) return
        // Removing the entry ends the pointer's active span. A missing entry counts as an orphan
        // up, and a stored sequence different from the given one counts as a mismatch.
        val active = activePointerSequences.remove(pointerId)
        if (active == null) {
            pointerOrphanUpCount.incrementAndGet()
        } else if (active != sequence) {
            pointerSequenceMismatchCount.incrementAndGet()
        }
        pointerUpCount.incrementAndGet()
        updateMax(pointerResultMax, resultCount.toLong())
        updateMax(pointerDurationMaxMs, durationMs)
    }

    fun recordPointerCancel(pointerId: Int, sequence: Long, resultCount: Int, reason: String) {
        if (!enabled) return
        // Unlike up, a cancel for an unknown pointer is not counted as an orphan; only a differing
        // sequence is counted. A cancel with reason "duplicate_down" adds to the same duplicate
        // counter that recordPointerDown uses.
        val active = activePointerSequences.remove(pointerId)
        if (active != null && active != sequence) pointerSequenceMismatchCount.incrementAndGet()
        pointerCancelCount.incrementAndGet()
        updateMax(pointerResultMax, resultCount.toLong())
        if (reason == "motion_cancel") pointerMotionCancelCount.incrementAndGet()
        if (reason == "duplicate_down") pointerDuplicateDownCount.incrementAndGet()
    }

    fun recordPointerResult(pointerId: Int, sequence: Long, resultCount: Int) {
        if (!enabled) return
        // Reads without removing, since a pointer may yield several results before up. An absent
        // pointer counts as a mismatch here.
        val active = activePointerSequences[pointerId]
        if (active == null || active != sequence) pointerSequenceMismatchCount.incrementAndGet()
        pointerResultCount.incrementAndGet()
        updateMax(pointerResultMax, resultCount.toLong())
    }

    fun recordPointerOrphanUp(pointerId: Int) {
        if (!enabled) return
        pointerOrphanUpCount.incrementAndGet()
        // Logs a 16-bit value mixed with the session generation instead of the raw pointerId. For
        // example, pointerId 1 with generation 1 gives (1103515245 + 12345) and 0xffff = 32422,
        // which is logged as "7ea6".
        val salt = currentGeneration.get()
        val opaque = (pointerId * 1_103_515_245L + salt * 12_345L) and 0xffff
        Log.i(TAG, "pointer action=orphan_up pointerIdHash=${opaque.toString(16)}")
    }

    /**
     * Called from startSession and also public, so the tap counters can be cleared on their own
     * without ending a session.
     */
    fun resetControlledTapCounters() {
        controlledTapCount.set(0)
        tapUpRemapChangedCount.set(0)
        tapUpRemapErrorCount.set(0)
        tapDownAlreadyWrongCount.set(0)
        tapBaselineWrongCount.set(0)
        tapUpStableWrongCount.set(0)
        tapActualSettledWrongCount.set(0)
        tapHysteresis0WrongCount.set(0)
        tapHysteresis5WrongCount.set(0)
        tapHysteresis10WrongCount.set(0)
        tapHysteresis15WrongCount.set(0)
        tapHistoricalMoveSampleCount.set(0)
        tapCurrentMoveSampleCount.set(0)
        tapTapWithHistoricalCount.set(0)
        tapPathLengthMilliKeyWidths.set(0)
        tapPathLengthMaxMilliKeyWidths.set(0)
    }

    fun recordControlledTap(
        expectedKeyCode: Int,
        downKeyCode: Int?,
        lastMoveKeyCode: Int?,
        rawUpKeyCode: Int?,
        actualSettledKeyCode: Int?,
        hysteresisReplayKeyCodes: Map<Int, Int?>,
        historicalMoveCount: Int,
        currentMoveCount: Int,
        pathLengthMilliKeyWidths: Long,
    ) {
        // Nullable key codes never equal expectedKeyCode, so a null at any stage counts as wrong.
        // Example: expected A, lastMove A, rawUp B gives upRemapChanged, upRemapError,
        // baselineWrong and the hysteresis checks per map entry. downAlreadyWrong and
        // upStableWrong stay unchanged if down was A.
        if (!enabled) return
        controlledTapCount.incrementAndGet()
        if (rawUpKeyCode != lastMoveKeyCode) tapUpRemapChangedCount.incrementAndGet()
        if (lastMoveKeyCode == expectedKeyCode && rawUpKeyCode != expectedKeyCode) {
            tapUpRemapErrorCount.incrementAndGet()
        }
        if (downKeyCode != expectedKeyCode) tapDownAlreadyWrongCount.incrementAndGet()
        if (rawUpKeyCode != expectedKeyCode) tapBaselineWrongCount.incrementAndGet()
        if (lastMoveKeyCode != expectedKeyCode) tapUpStableWrongCount.incrementAndGet()
        if (actualSettledKeyCode != expectedKeyCode) tapActualSettledWrongCount.incrementAndGet()
        // Only the replay keys 0, 5, 10 and 15 are checked. A missing key reads as null and is
        // counted as wrong.
        if (hysteresisReplayKeyCodes[0] != expectedKeyCode) tapHysteresis0WrongCount.incrementAndGet()
        if (hysteresisReplayKeyCodes[5] != expectedKeyCode) tapHysteresis5WrongCount.incrementAndGet()
        if (hysteresisReplayKeyCodes[10] != expectedKeyCode) tapHysteresis10WrongCount.incrementAndGet()
        if (hysteresisReplayKeyCodes[15] != expectedKeyCode) tapHysteresis15WrongCount.incrementAndGet()
        tapHistoricalMoveSampleCount.addAndGet(historicalMoveCount.toLong())
        tapCurrentMoveSampleCount.addAndGet(currentMoveCount.toLong())
        if (historicalMoveCount > 0) tapTapWithHistoricalCount.incrementAndGet()
        tapPathLengthMilliKeyWidths.addAndGet(pathLengthMilliKeyWidths)
        updateMax(tapPathLengthMaxMilliKeyWidths, pathLengthMilliKeyWidths)
    }

    /**
     * 在 block 执行期间把 eventId 设为当前线程的事件，结束后恢复之前的值。
     * ThreadLocal 不会跨线程传播。
     */
    fun <T> withEvent(eventId: Long, block: () -> T): T {
        // With id 0 or tracing disabled the block runs without touching the ThreadLocal. Otherwise
        // the previous value is restored in finally, so nested calls unwind correctly even when
        // the block throws.
        if (!enabled || eventId == 0L) return block()
        val previous = currentEventId.get()
        currentEventId.set(eventId)
        return try {
            block()
        } finally {
            if (previous == null) currentEventId.remove() else currentEventId.set(previous)
        }
    }

    /**
     * 输入开始：记录 up，并首次为该事件开始候选可见性计时和异步 trace section。
     */
    fun markInputStart(eventId: Long) {
        if (!enabled || eventId == 0L) return
        // Records an "up" on every call, so an event that also goes through markTouchUp ends with
        // upCount 2. Only the first call stores a start time, because putIfAbsent keeps the
        // original timestamp.
        recordIntegrity(eventId, "up")
        val added = inputStartedNs.putIfAbsent(eventId, SystemClock.elapsedRealtimeNanos()) == null
        if (added) {
            pendingVisibilityOrder.add(eventId)
            // Trimming runs only when an entry was added, which is the only time the pending set
            // can grow.
            trimPendingVisibility()
        }
        if (added && sampledTraceEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Trace.beginAsyncSection("ime.candidates_visible", traceCookie(eventId))
        }
    }

    /** 记录手指抬起；不会结束事件。 */
    fun markTouchUp(eventId: Long) {
        if (!enabled || eventId == 0L) return
        recordIntegrity(eventId, "up")
    }

    /**
     * processed 是事件终态：记录完整性后释放与候选可见性无关的条目，
     * 仍在等待候选可见的事件保留会话和触点信息。
     */
    fun markProcessed(eventId: Long) {
        if (!enabled || eventId == 0L) return
        // Processed does not end the visibility timer or its async section. cleanupTerminalEvent
        // keeps generation and pointer count while visibility is still pending, so
        // markCandidateVisible can still tag the sample.
        recordIntegrity(eventId, "processed")
        cleanupTerminalEvent(eventId)
    }

    /** 取消是独立终态；它释放该事件的条目但不产生可见性样本。 */
    fun markCancelled(eventId: Long) {
        if (!enabled || eventId == 0L) return
        recordIntegrity(eventId, "cancelled")
        // The async section is ended only if this event was still pending. That keeps begin/end
        // pairs for the cookie balanced.
        val wasPending = inputStartedNs.remove(eventId) != null
        if (wasPending && sampledTraceEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Trace.endAsyncSection("ime.candidates_visible", traceCookie(eventId))
        }
        pendingVisibilityOrder.remove(eventId)
        eventGeneration.remove(eventId)
        eventPointerCount.remove(eventId)
        rimeContextFetches.remove(eventId)
    }

    /** 候选可见时记录从输入开始到可见的延迟，并清理该事件的条目。 */
    fun markCandidateVisible(eventId: Long, candidateCount: Int) {
        if (!enabled || eventId == 0L) return
        // With no recorded start (never started, already visible, cancelled or trimmed), this
        // returns without a sample and without touching the other maps.
        val startedNs = inputStartedNs.remove(eventId) ?: return
        pendingVisibilityOrder.remove(eventId)
        if (sampledTraceEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Trace.endAsyncSection("ime.candidates_visible", traceCookie(eventId))
        }
        // Converts nanoseconds to whole microseconds by truncation, so 2,499,999 ns gives 2499 µs.
        val latencyUs = (SystemClock.elapsedRealtimeNanos() - startedNs) / 1_000
        ImeLatencyStats.record(
            Stage.CANDIDATES_VISIBLE,
            latencyUs,
            eventId,
            generationFor(eventId),
            candidateCount,
            pointerCountFor(eventId),
        )
        eventGeneration.remove(eventId)
        eventPointerCount.remove(eventId)
        rimeContextFetches.remove(eventId)
    }

    /**
     * The default eventId is the calling thread's current event. This returns null when disabled
     * or when there is no event, and end(null) then does nothing. A pointerCount below zero falls
     * back to the value stored at newEvent, or 0.
     */
    fun begin(
        stage: Stage,
        candidateCount: Int = -1,
        pointerCount: Int = -1,
        eventId: Long = currentEvent() ?: 0L,
    ): Token? {
        if (!enabled || eventId == 0L) return null
        if (sampledTraceEnabled) {
            Trace.beginSection("ime.${stage.wireName}#$eventId")
        }
        return Token(
            stage,
            eventId,
            generationFor(eventId),
            SystemClock.elapsedRealtimeNanos(),
            candidateCount,
            if (pointerCount >= 0) pointerCount else pointerCountFor(eventId),
        )
    }

    /** candidateCount 默认取 begin 时记录在 token 中的值。 */
    fun end(token: Token?, candidateCount: Int = token?.candidateCount ?: -1) {
        // No enabled check is needed, because a non-null token exists only if begin ran while
        // enabled. Trace.endSection closes the most recent section on the calling thread, so end
        // must run on the thread that called begin.
        if (token == null) return
        val latencyUs = (SystemClock.elapsedRealtimeNanos() - token.startedNs) / 1_000
        if (sampledTraceEnabled) Trace.endSection()
        ImeLatencyStats.record(
            token.stage,
            latencyUs,
            token.eventId,
            token.generation,
            candidateCount,
            token.pointerCount,
        )
    }

    /**
     * 同步阶段的统一入口，保证 block 抛出异常时 trace section 也会关闭并记录统计。
     */
    fun <T> measure(
        stage: Stage,
        candidateCount: Int = -1,
        pointerCount: Int = -1,
        block: () -> T,
    ): T {
        // If there is no current event, begin returns null. The block still runs but nothing is
        // recorded.
        if (!enabled) return block()
        val token = begin(stage, candidateCount, pointerCount)
        return try {
            block()
        } finally {
            end(token)
        }
    }

    /**
     * Falls back to the live generation when the event's entry has already been removed or was
     * never stored.
     */
    private fun generationFor(eventId: Long): Long = eventGeneration[eventId] ?: currentGeneration.get()

    private fun pointerCountFor(eventId: Long): Int = eventPointerCount[eventId] ?: 0

    /**
     * Masks to 31 bits so the cookie is a non-negative Int. Ids that differ by 2^31 share a
     * cookie; for example 2^31 + 5 and 5 both map to 5.
     */
    private fun traceCookie(eventId: Long): Int = (eventId and 0x7fffffff).toInt()

    private val candidateRenderMaxPerFrame = AtomicLong()

    /**
     * Lock-free monotonic max that only ever raises the stored value. If compareAndSet loses a
     * race, it rereads and retries while value is still larger. Values at or below the current
     * one, including negatives after a reset to 0, leave it untouched.
     */
    private fun updateMax(target: AtomicLong, value: Long) {
        var current = target.get()
        while (value > current && !target.compareAndSet(current, value)) current = target.get()
    }

    /** 关闭尚未结束的异步 section，避免留给下一会话。 */
    private fun closePendingAsyncSections() {
        // Ends one async section per still-pending event, using the same cookie that
        // markInputStart began with.
        if (!sampledTraceEnabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        inputStartedNs.keys.forEach { eventId ->
            Trace.endAsyncSection("ime.candidates_visible", traceCookie(eventId))
        }
    }

    private fun recordIntegrity(eventId: Long, action: String) {
        // newEvent's "down" normally creates the state. An action arriving after the state was
        // finalized creates a fresh one, whose pointer count is 0 if eventPointerCount was already
        // cleaned.
        val state = integrityStates.getOrPut(eventId) { IntegrityState(pointerCountFor(eventId)) }
        val sequence = integritySequence.incrementAndGet()
        // Counter updates are made under the state's own monitor, because two threads can hold the
        // same state object. Sequences keep their minimum, so they record the first up and the
        // first processed.
        val terminal = synchronized(state) {
            when (action) {
                "down" -> state.downCount++
                "up" -> {
                    state.upCount++
                    state.upSequence = minOf(state.upSequence, sequence)
                }
                "processed" -> {
                    state.processedCount++
                    state.processedSequence = minOf(state.processedSequence, sequence)
                }
                "cancelled" -> state.cancelledCount++
            }
            action == "processed" || action == "cancelled"
        }
        // 只有终态会关闭一个 event。必须用当前对象引用删除，避免晚到事件刚创建的
        // 新状态被旧终态事件抹去。
        if (terminal && integrityStates.remove(eventId, state)) finalizeIntegrity(state)
    }

    private fun dumpIntegritySummary(reason: String) {
        // Combines finalized totals with the still-open states. Open events with an up but no
        // processed yet therefore appear under missingProcessed at dump time.
        val states = integrityStates.values.toList()
        val down = integrityDownCount.get() + states.sumOf { it.downCount }
        val up = integrityUpCount.get() + states.sumOf { it.upCount }
        val processed = integrityProcessedCount.get() + states.sumOf { it.processedCount }
        val cancelled = integrityCancelledCount.get() + states.sumOf { it.cancelledCount }
        val missingUp = integrityMissingUpCount.get() +
            states.count { it.downCount > 0 && it.upCount == 0 && it.cancelledCount == 0 }
        val missingProcessed = integrityMissingProcessedCount.get() +
            states.count { it.upCount > 0 && it.processedCount == 0 }
        val duplicateProcessed = integrityDuplicateProcessedCount.get() +
            states.count { it.processedCount > 1 }
        val outOfOrder = integrityOutOfOrderCount.get() +
            states.count { it.processedSequence < it.upSequence }
        val multiPointer = integrityMultiPointerEventCount.get() +
            states.count { it.pointerCount > 1 }
        Log.i(
            TAG,
            "integrity_summary events=${integrityTerminalEvents.get() + states.size}" +
                " down=$down up=$up processed=$processed cancelled=$cancelled" +
                " missingUp=$missingUp missingProcessed=$missingProcessed" +
                " duplicateProcessed=$duplicateProcessed outOfOrder=$outOfOrder" +
                " multiPointerEvents=$multiPointer reason=$reason",
        )
    }

    private fun dumpCandidateRenderSummary(reason: String) {
        // Takes the larger of the peak from already-released events and the peak among events
        // still in the map.
        val maxPerKey = maxOf(
            rimeContextFetchMaxPerKey.get(),
            rimeContextFetches.values.maxOfOrNull { it.get() } ?: 0L,
        )
        Log.i(
            TAG,
            "mp02_summary firstPageCountMax=${firstPageCountMax.get()}" +
                " jniContextFetchMaxPerKey=$maxPerKey" +
                " adapterFullRefreshCount=${adapterFullRefreshCount.get()}" +
                " candidateRenderFrames=${candidateRenderFrameCount.get()}" +
                " candidateRenderMaxPerFrame=${candidateRenderMaxPerFrame.get()}" +
                " reason=$reason",
        )
    }

    private fun dumpPointerSummary(reason: String) {
        Log.i(
            TAG,
            "mp04_summary pointerDown=${pointerDownCount.get()}" +
                " pointerUp=${pointerUpCount.get()}" +
                " pointerCancelled=${pointerCancelCount.get()}" +
                " pointerResults=${pointerResultCount.get()}" +
                " mappedDown=${pointerMappedDownCount.get()}" +
                " activePointerMax=${pointerActiveMax.get()}" +
                " resultMaxPerPointer=${pointerResultMax.get()}" +
                " durationMaxMs=${pointerDurationMaxMs.get()}" +
                " duplicateDown=${pointerDuplicateDownCount.get()}" +
                " orphanUp=${pointerOrphanUpCount.get()}" +
                " sequenceMismatch=${pointerSequenceMismatchCount.get()}" +
                " motionCancel=${pointerMotionCancelCount.get()}" +
                " activeAtEnd=${activePointerSequences.size}" +
                " reason=$reason",
        )
    }

    private fun dumpControlledTapSummary(reason: String) {
        val taps = controlledTapCount.get()
        Log.i(
            TAG,
            "ft01_summary tapCount=$taps upStableEnabled=${BuildConfig.UP_STABLE_KEY}" +
                " upRemapChanged=${tapUpRemapChangedCount.get()}" +
                " upRemapChangedRatePpm=${ratePpm(tapUpRemapChangedCount.get(), taps)}" +
                " upRemapError=${tapUpRemapErrorCount.get()}" +
                " upRemapErrorRatePpm=${ratePpm(tapUpRemapErrorCount.get(), taps)}" +
                " downAlreadyWrong=${tapDownAlreadyWrongCount.get()}" +
                " downAlreadyWrongRatePpm=${ratePpm(tapDownAlreadyWrongCount.get(), taps)}" +
                " baselineWrong=${tapBaselineWrongCount.get()}" +
                " upStableWrong=${tapUpStableWrongCount.get()}" +
                " actualSettledWrong=${tapActualSettledWrongCount.get()}" +
                " hysteresis0Wrong=${tapHysteresis0WrongCount.get()}" +
                " hysteresis5Wrong=${tapHysteresis5WrongCount.get()}" +
                " hysteresis10Wrong=${tapHysteresis10WrongCount.get()}" +
                " hysteresis15Wrong=${tapHysteresis15WrongCount.get()}" +
                " historicalMoveSamples=${tapHistoricalMoveSampleCount.get()}" +
                " currentMoveSamples=${tapCurrentMoveSampleCount.get()}" +
                " tapsWithHistorical=${tapTapWithHistoricalCount.get()}" +
                " pathLengthMilliKeyWidths=${tapPathLengthMilliKeyWidths.get()}" +
                " pathLengthMaxMilliKeyWidths=${tapPathLengthMaxMilliKeyWidths.get()}" +
                " reason=$reason",
        )
    }

    private fun dumpEngineSchedulingSummary(reason: String) {
        Log.i(
            TAG,
            "engine_schedule_summary enqueued=${engineTaskEnqueuedCount.get()}" +
                " started=${engineTaskStartedCount.get()}" +
                " cancelledBeforeStart=${engineTaskCancelledCount.get()}" +
                " staleResults=${engineTaskStaleCount.get()}" +
                " queueDepthMax=${engineQueueDepthMax.get()}" +
                " queueWaitMaxUs=${engineTaskQueueWaitMaxUs.get()}" +
                " backendDurationMaxUs=${engineBackendDurationMaxUs.get()}" +
                " associationInFlightBlocks=${engineAssociationInFlightBlockCount.get()}" +
                " pageInFlightBlocks=${enginePageInFlightBlockCount.get()}" +
                " reason=$reason",
        )
    }

    /**
     * Integer parts-per-million, and 0 when there are no taps. For example, 3 of 200 taps gives 3
     * × 1,000,000 / 200 = 15000.
     */
    private fun ratePpm(numerator: Long, denominator: Long): Long =
        if (denominator > 0) numerator * 1_000_000 / denominator else 0

    private fun finalizeIntegrity(state: IntegrityState) {
        integrityTerminalEvents.incrementAndGet()
        integrityDownCount.addAndGet(state.downCount.toLong())
        integrityUpCount.addAndGet(state.upCount.toLong())
        integrityProcessedCount.addAndGet(state.processedCount.toLong())
        integrityCancelledCount.addAndGet(state.cancelledCount.toLong())
        // An event that was cancelled without an up is not counted as missing an up.
        if (state.downCount > 0 && state.upCount == 0 && state.cancelledCount == 0) {
            integrityMissingUpCount.incrementAndGet()
        }
        if (state.upCount > 0 && state.processedCount == 0) {
            integrityMissingProcessedCount.incrementAndGet()
        }
        if (state.processedCount > 1) integrityDuplicateProcessedCount.incrementAndGet()
        if (state.processedSequence < state.upSequence) integrityOutOfOrderCount.incrementAndGet()
        if (state.pointerCount > 1) integrityMultiPointerEventCount.incrementAndGet()
    }

    private fun resetIntegrityTotals() {
        integrityTerminalEvents.set(0)
        integrityDownCount.set(0)
        integrityUpCount.set(0)
        integrityProcessedCount.set(0)
        integrityCancelledCount.set(0)
        integrityMissingUpCount.set(0)
        integrityMissingProcessedCount.set(0)
        integrityDuplicateProcessedCount.set(0)
        integrityOutOfOrderCount.set(0)
        integrityMultiPointerEventCount.set(0)
    }

    private fun cleanupTerminalEvent(eventId: Long) {
        // Generation and pointer count are kept only while the event still awaits visibility.
        // Either markCandidateVisible, markCancelled or trimPendingVisibility releases them later.
        rimeContextFetches.remove(eventId)
        if (!inputStartedNs.containsKey(eventId)) {
            eventGeneration.remove(eventId)
            eventPointerCount.remove(eventId)
        }
    }

    /** 超过上限时按开始顺序丢弃最早仍在等待候选可见的事件。 */
    private fun trimPendingVisibility() {
        // Runs while more than 256 events are pending, so the 257th start evicts the oldest. Queue
        // ids already removed elsewhere are skipped with continue. An empty queue stops the loop.
        while (inputStartedNs.size > MAX_PENDING_VISIBLE_EVENTS) {
            val eventId = pendingVisibilityOrder.poll() ?: return
            if (inputStartedNs.remove(eventId) == null) continue
            if (sampledTraceEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Trace.endAsyncSection("ime.candidates_visible", traceCookie(eventId))
            }
            eventGeneration.remove(eventId)
            eventPointerCount.remove(eventId)
            rimeContextFetches.remove(eventId)
        }
    }

    /**
     * Reports the sizes of the per-event collections so tests can check that terminal events
     * release their entries.
     */
    @VisibleForTesting
    internal fun diagnosticCollectionSizesForTests(): Map<String, Int> = mapOf(
        "eventGeneration" to eventGeneration.size,
        "eventPointerCount" to eventPointerCount.size,
        "inputStarted" to inputStartedNs.size,
        "integrity" to integrityStates.size,
        "rimeContext" to rimeContextFetches.size,
        "activePointers" to activePointerSequences.size,
    )

    @VisibleForTesting
    internal fun resetDiagnosticCollectionsForTests() {
        eventGeneration.clear()
        eventPointerCount.clear()
        inputStartedNs.clear()
        integrityStates.clear()
        rimeContextFetches.clear()
        activePointerSequences.clear()
        pendingVisibilityOrder.clear()
        resetIntegrityTotals()
    }

    /**
     * Mutable fields are changed only under synchronized(state) in recordIntegrity. MAX_VALUE in
     * the sequence fields means that action has not been seen yet.
     */
    private data class IntegrityState(
        val pointerCount: Int,
        var downCount: Int = 0,
        var upCount: Int = 0,
        var processedCount: Int = 0,
        var cancelledCount: Int = 0,
        var upSequence: Long = Long.MAX_VALUE,
        var processedSequence: Long = Long.MAX_VALUE,
    )
}
