/*
 * Runs a voice-dictation panel: it opens a streaming speech-recognition session, feeds microphone
 * audio into it, and when stopped commits the recognized text, optionally post-processed, to the
 * text sink. A state field moves through HIDDEN, READY, CONNECTING, RECORDING, STOPPING and
 * OPTIMIZING, and each real change is reported to the listener. Client and recorder callbacks are
 * re-posted onto the controller scope, and each handler first checks that its session is still the
 * active one, so events from a cancelled or failed session are dropped. start connects,
 * handleReady starts recording, and stop launches a job that flushes the audio tail, finishes the
 * stream, waits for a result, optionally optimizes it and commits. cancel and fail both clear the
 * active session, close the client, cancel the recorder and return to HIDDEN.
 */
package com.valmetia.imemodule.voice

import android.util.Log
import com.valmetia.imemodule.voice.audio.PcmAudioRecorder
import com.valmetia.imemodule.voice.audio.VoiceAudioRecorder
import com.valmetia.imemodule.voice.dictionary.VoiceTextCleanupEngine
import com.valmetia.imemodule.voice.dictionary.VoiceTextCleanupPlan
import com.valmetia.imemodule.voice.model.VoiceInputError
import com.valmetia.imemodule.voice.model.VoiceInputState
import com.valmetia.imemodule.voice.model.VoiceTranscript
import com.valmetia.imemodule.voice.network.DoubaoAsrWebSocketClient
import com.valmetia.imemodule.voice.network.VoiceSessionClient
import com.valmetia.imemodule.voice.network.VoiceTextOptimizationRequest
import com.valmetia.imemodule.voice.network.VoiceTextOptimizer
import com.valmetia.imemodule.voice.protocol.DoubaoAsrServiceException
import com.valmetia.imemodule.voice.protocol.DoubaoAsrSessionOptions
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Every collaborator is injected through a factory or provider, and a new client and recorder are
 * built for each start.
 */
internal class VoiceInputController(
    private val endpointProvider: () -> String,
    private val textSink: VoiceTextSink,
    private val textOptimizer: VoiceTextOptimizer = object : VoiceTextOptimizer {
        /**
         * The default optimizer returns the text unchanged, so the optimization step still runs
         * and can enter OPTIMIZING, but the committed text is the same.
         */
        override suspend fun optimize(request: VoiceTextOptimizationRequest): String = request.text
    },
    private val useFirstTranscriptAsResult: Boolean = false,
    private val textOptimizationEnabled: () -> Boolean = { true },
    private val textCleanupEngine: VoiceTextCleanupEngine? = null,
    private val sessionOptionsProvider: () -> DoubaoAsrSessionOptions = {
        DoubaoAsrSessionOptions()
    },
    private val clientFactory: (String, DoubaoAsrSessionOptions) -> VoiceSessionClient = { endpoint,
                                                                                          options ->
        DoubaoAsrWebSocketClient(endpoint = endpoint, sessionOptions = options)
    },
    private val recorderFactory: () -> VoiceAudioRecorder = { PcmAudioRecorder() },
    dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate
) {
    companion object {
        private const val CLEANUP_METRICS_TAG = "VoiceTextCleanup"
        const val FINAL_RESULT_TIMEOUT_MS = 2_000L
        const val TEXT_OPTIMIZE_TIMEOUT_MS = 5_000L
        const val TEXT_OPTIMIZE_THRESHOLD = 30

        /**
         * Counts code points after removing all whitespace, so a surrogate pair counts once; "ab
         * cd" gives 4 and returns false, and 31 non-space characters return true, while exactly 30
         * returns false.
         */
        internal fun shouldOptimizeText(text: String): Boolean {
            val cleanedText = text.filterNot { it.isWhitespace() }
            return cleanedText.codePointCount(0, cleanedText.length) > TEXT_OPTIMIZE_THRESHOLD
        }
    }

    var listener: VoiceInputListener? = null
    var state: VoiceInputState = VoiceInputState.HIDDEN
        private set

    // SupervisorJob keeps one failed child from cancelling the scope; only destroy cancels the
    // scope itself.
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private var activeSession: Session? = null
    // Holds a finish request made while CONNECTING; handleReady applies it once recording starts,
    // and cancel and fail clear it.
    private var pendingFinishAction: FinishAction? = null

    fun openPanel() {
        if (state != VoiceInputState.HIDDEN) return
        updateState(VoiceInputState.READY)
    }

    // From HIDDEN this goes through READY straight into start; from any other state than READY it
    // does not start.
    fun openAndStart() {
        if (state == VoiceInputState.HIDDEN) openPanel()
        if (state == VoiceInputState.READY) start()
    }

    // A microphone tap starts, abandons a connection still in progress, or stops recording,
    // depending on the phase.
    fun onMicrophoneClicked() {
        when (state) {
            VoiceInputState.READY -> start()
            VoiceInputState.CONNECTING -> cancel()
            VoiceInputState.RECORDING -> stop()
            else -> Unit
        }
    }

    // Clearing activeSession first makes every pending callback and the finish job see a different
    // session and return early.
    fun cancel() {
        pendingFinishAction = null
        val session = activeSession
        activeSession = null
        session?.processingJob?.cancel()
        session?.client?.close()
        if (session != null) {
            // The recorder is cancelled inside the scope rather than inline.
            scope.launch { session.recorder.cancel() }
        }
        listener?.onVoiceAmplitudeChanged(0f)
        listener?.onVoiceTranscriptChanged("")
        updateState(VoiceInputState.HIDDEN)
    }

    // An editor action during STOPPING or OPTIMIZING abandons the session, so its text is never
    // committed.
    fun onEditorAction() {
        if (state == VoiceInputState.STOPPING || state == VoiceInputState.OPTIMIZING) {
            cancel()
        }
    }

    // READY has no session yet, so finishing there just closes the panel; CONNECTING only records
    // the action for later.
    fun finishAndCommit(sendImmediately: Boolean = false) {
        val action = if (sendImmediately) FinishAction.COMMIT_AND_SEND else FinishAction.COMMIT
        when (state) {
            VoiceInputState.READY -> cancel()
            VoiceInputState.CONNECTING -> pendingFinishAction = action
            VoiceInputState.RECORDING -> stop(action)
            else -> Unit
        }
    }

    // cancel runs first so the listener still receives the reset calls, and the scope is cancelled
    // last to stop any remaining jobs.
    fun destroy() {
        cancel()
        listener = null
        scope.cancel()
    }

    private fun start() {
        // An exception from the endpoint provider is treated the same as no endpoint.
        val endpoint = runCatching { endpointProvider() }.getOrNull()
        if (endpoint == null) {
            fail(error = VoiceInputError.ENDPOINT_NOT_CONFIGURED)
            return
        }

        val requestId = UUID.randomUUID().toString()
        // Any exception while building options, client or recorder is reported as a network error.
        val session = runCatching {
            val sessionOptions = sessionOptionsProvider()
            Session(
                client = clientFactory(endpoint, sessionOptions),
                recorder = recorderFactory()
            )
        }.getOrNull()
        if (session == null) {
            fail(error = VoiceInputError.NETWORK_ERROR)
            return
        }
        // The session becomes active before connect so that callbacks fired during connect pass
        // their session checks.
        activeSession = session
        updateState(VoiceInputState.CONNECTING)

        val connectResult = runCatching {
            session.client.connect(
                requestId,
                object : VoiceSessionClient.Listener {
                    override fun onReady() {
                        scope.launch { handleReady(session) }
                    }

                    override fun onTranscript(transcript: VoiceTranscript) {
                        scope.launch { handleTranscript(session, transcript) }
                    }

                    // Failures after asrFinished are ignored because the finish job closes the
                    // client itself at that point.
                    override fun onFailure(throwable: Throwable) {
                        scope.launch {
                            if (activeSession == session && !session.asrFinished) {
                                val error = if (throwable is DoubaoAsrServiceException) {
                                    VoiceInputError.ASR_SERVICE_ERROR
                                } else {
                                    VoiceInputError.NETWORK_ERROR
                                }
                                fail(session, error)
                            }
                        }
                    }

                    // A close counts as a failure only while connecting or recording; during
                    // STOPPING or OPTIMIZING the finish job owns the outcome.
                    override fun onClosed() {
                        scope.launch {
                            if (activeSession == session && (state == VoiceInputState.CONNECTING || state == VoiceInputState.RECORDING)) {
                                fail(session, VoiceInputError.NETWORK_ERROR)
                            }
                        }
                    }
                }
            )
        }
        // connect throwing synchronously fails the session just as a later onFailure would.
        if (connectResult.isFailure) fail(session, VoiceInputError.NETWORK_ERROR)
    }

    // Starts recording only if this session is still active and still CONNECTING, so a ready
    // signal after cancel or fail is dropped.
    private fun handleReady(session: Session) {
        if (activeSession != session || state != VoiceInputState.CONNECTING) return
        val recordingResult = runCatching {
            // Levels are smoothed with the factor kept from the previous value: from 0.2, a level
            // of 1.0 gives 0.2*0.08 + 1.0*0.92 = 0.936, and a following 0.0 gives 0.936*0.56 ≈
            // 0.524.
            session.recorder.start(
                scope = scope,
                onChunk = { audio ->
                    if (activeSession == session && !session.client.sendAudio(audio)) {
                        // A chunk the client refuses fails the session, but only chunks from the
                        // active session are sent.
                        scope.launch { fail(session, VoiceInputError.NETWORK_ERROR) }
                    }
                },
                onLevel = { amplitude ->
                    val target = amplitude.toFloat()
                    // Waveform follows speech quickly but releases slowly between syllables.
                    val factor = if (target >= session.smoothedAmplitude) 0.08f else 0.56f
                    session.smoothedAmplitude =
                        session.smoothedAmplitude * factor + target * (1f - factor)
                    // Listener updates are delivered on the controller dispatcher.
                    scope.launch {
                        if (activeSession == session) {
                            listener?.onVoiceAmplitudeChanged(session.smoothedAmplitude)
                        }
                    }
                },
                onError = {
                    scope.launch { fail(session, VoiceInputError.MICROPHONE_UNAVAILABLE) }
                }
            )
        }
        // A recorder that throws on start fails the session as microphone unavailable.
        if (recordingResult.isFailure) {
            fail(session, VoiceInputError.MICROPHONE_UNAVAILABLE)
            return
        }
        // The session may have been replaced or failed while recording was being started.
        if (activeSession != session) return
        updateState(VoiceInputState.RECORDING)
        // A finish requested while connecting is carried out as soon as recording is running.
        pendingFinishAction?.let { action ->
            pendingFinishAction = null
            stop(action)
        }
    }

    // lastText keeps the latest trimmed text, while firstText keeps the first non-blank transcript
    // untrimmed.
    private fun handleTranscript(session: Session, transcript: VoiceTranscript) {
        if (activeSession != session || session.asrFinished) return
        session.lastText = transcript.text.trim()
        if (session.firstText.isBlank() && transcript.text.isNotBlank()) {
            session.firstText = transcript.text
        }
        listener?.onVoiceTranscriptChanged(session.lastText)
        // Final transcripts complete the deferred only after stop has set awaitingFinal, so a
        // final that arrives earlier does not end the wait early.
        if (session.awaitingFinal && transcript.isFinal && !session.finalResult.isCompleted) {
            session.finalResult.complete(session.lastText)
        }
    }

    // Only a RECORDING active session can be stopped; any other state leaves it alone.
    private fun stop(action: FinishAction = FinishAction.COMMIT) {
        val session = activeSession ?: return
        if (state != VoiceInputState.RECORDING) return
        session.finishAction = action
        updateState(VoiceInputState.STOPPING)
        // Cancel may interrupt any phase of the finish job.
        session.processingJob = scope.launch {
            // The recorder's stop result is the remaining audio, which is sent before the stream
            // is finished.
            val audioTail = runCatching { session.recorder.stop() }
                .getOrElse {
                    fail(session, VoiceInputError.MICROPHONE_UNAVAILABLE)
                    return@launch
                }
            if (activeSession != session) return@launch
            if (audioTail.isNotEmpty() && !session.client.sendAudio(audioTail)) {
                fail(session, VoiceInputError.NETWORK_ERROR)
                return@launch
            }
            // finish ends the upload; if it reports false the session fails as a network error.
            if (!session.client.finish()) {
                fail(session, VoiceInputError.NETWORK_ERROR)
                return@launch
            }
            // Without a final within 2000 ms the wait gives null, which becomes "" and then falls
            // back to lastText.
            val result = if (useFirstTranscriptAsResult) {
                // Use the first transcript instead of waiting for a final result.
                session.firstText.ifBlank { session.lastText }.trim()
            } else {
                // Set before awaiting so that a final arriving during the wait completes it.
                session.awaitingFinal = true
                withTimeoutOrNull(FINAL_RESULT_TIMEOUT_MS) { session.finalResult.await() }
                    .orEmpty()
                    .ifBlank { session.lastText }
                    .trim()
            }
            // cancel may have run during the wait, in which case nothing is committed.
            if (activeSession != session) return@launch
            // After this flag is set, late transcripts and failures from the client are ignored.
            session.asrFinished = true
            session.client.close()
            logAsrResult(session, result)
            // An empty result reports NO_SPEECH and resets the panel without going through fail,
            // so no error metric is logged.
            if (result.isEmpty()) {
                activeSession = null
                listener?.onVoiceInputError(VoiceInputError.NO_SPEECH)
            } else {
                val committedText = optimizeTextIfNeeded(result)
                // The session may be cancelled while optimization runs, and then its text is
                // dropped.
                if (activeSession != session) return@launch
                activeSession = null
                textSink.commitFinal(committedText)
                if (session.finishAction == FinishAction.COMMIT_AND_SEND) {
                    textSink.sendCommittedText()
                }
            }
            listener?.onVoiceAmplitudeChanged(0f)
            listener?.onVoiceTranscriptChanged("")
            updateState(VoiceInputState.HIDDEN)
        }
    }

    // Without a cleanup engine, only enabled optimization of text over the threshold calls the
    // optimizer; with an engine, its plan decides the request and the fallback text.
    private suspend fun optimizeTextIfNeeded(text: String): String {
        val cleanupEngine = textCleanupEngine
        if (cleanupEngine == null) {
            if (!textOptimizationEnabled() || !shouldOptimizeText(text)) return text
            updateState(VoiceInputState.OPTIMIZING)
            val optimizedText = optimizeOrNull(VoiceTextOptimizationRequest(text = text))
            // A null result (timeout or error), or one that is empty after trimming, keeps the
            // recognized text.
            return optimizedText?.takeIf { it.isNotEmpty() } ?: text
        }

        val plan = cleanupEngine.buildPlan(text)
        logCleanupPlan(plan)
        // When the plan skips the remote call, its fallback text is committed without entering
        // OPTIMIZING.
        if (!plan.shouldCallDify) return plan.safeFallbackText

        updateState(VoiceInputState.OPTIMIZING)
        val startedAtNs = System.nanoTime()
        val optimizedText = optimizeOrNull(
            VoiceTextOptimizationRequest(
                text = plan.requestText,
                queryType = plan.queryType
            )
        )
        logDifyResult(
            queryType = plan.queryType,
            succeeded = optimizedText != null,
            startedAtNs = startedAtNs
        )
        // A null optimizer result commits the plan's fallback instead of resolving a result.
        return optimizedText?.let { cleanupEngine.resolveDifyResult(plan, it) }
            ?: plan.safeFallbackText
    }

    // Returns null on timeout or on any exception except cancellation, which is rethrown so cancel
    // can stop the finish job.
    private suspend fun optimizeOrNull(request: VoiceTextOptimizationRequest): String? = try {
        withTimeoutOrNull(TEXT_OPTIMIZE_TIMEOUT_MS) {
            textOptimizer.optimize(request).trim()
        }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Throwable) {
        null
    }

    private fun logCleanupPlan(plan: VoiceTextCleanupPlan) {
        // Wrapped so that an exception from logging never breaks the cleanup path.
        runCatching {
            Log.i(
                CLEANUP_METRICS_TAG,
                "action=plan queryType=${plan.queryType} " +
                    "codePoints=${plan.originalText.codePointCount(0, plan.originalText.length)} " +
                    "canonical=${plan.canonicalReplacementCount} " +
                    "candidates=${plan.candidates.size} " +
                    "protected=${plan.protectedReplacementCount} " +
                    "rollback=${plan.rollbackReplacementCount} " +
                    "callDify=${plan.shouldCallDify}"
            )
        }
    }

    private fun logAsrResult(session: Session, text: String) {
        logMetric(
            "action=asr_complete durationMs=${elapsedMs(session.startedAtNs)} " +
                "codePoints=${text.codePointCount(0, text.length)} empty=${text.isEmpty()}"
        )
    }

    private fun logDifyResult(queryType: String, succeeded: Boolean, startedAtNs: Long) {
        logMetric(
            "action=dify_complete queryType=$queryType succeeded=$succeeded " +
                "durationMs=${elapsedMs(startedAtNs)}"
        )
    }

    private fun logMetric(message: String) {
        runCatching { Log.i(CLEANUP_METRICS_TAG, message) }
    }

    // Converts nanoseconds to whole milliseconds, so 2_500_000_000 ns gives 2500, and a negative
    // difference is clamped to 0.
    private fun elapsedMs(startedAtNs: Long): Long =
        ((System.nanoTime() - startedAtNs) / 1_000_000L).coerceAtLeast(0)

    // With a session given, this does nothing unless it is the active one; with none, it fails
    // whatever is current, or only resets the panel.
    private fun fail(session: Session? = null, error: VoiceInputError) {
        if (session != null && activeSession != session) return
        val current = activeSession
        if (current != null) {
            logMetric(
                "action=asr_error type=${error.name.lowercase()} " +
                    "durationMs=${elapsedMs(current.startedAtNs)}"
            )
        }
        pendingFinishAction = null
        activeSession = null
        // The session is detached before its client is closed, so an onClosed callback from that
        // close finds it no longer active.
        current?.client?.close()
        if (current != null) scope.launch { current.recorder.cancel() }
        listener?.apply {
            onVoiceAmplitudeChanged(0f)
            onVoiceInputError(error)
            onVoiceTranscriptChanged("")
        }
        updateState(VoiceInputState.HIDDEN)
    }

    // Repeated states are not reported, so listeners see each transition only once.
    private fun updateState(newState: VoiceInputState) {
        if (state == newState) return
        state = newState
        listener?.onVoiceStateChanged(newState)
    }

    // Holds the mutable state of one recognition attempt; it is touched only from the controller
    // scope.
    private data class Session(
        val client: VoiceSessionClient,
        val recorder: VoiceAudioRecorder,
        val finalResult: CompletableDeferred<String> = CompletableDeferred(),
        var lastText: String = "",
        var firstText: String = "",
        var awaitingFinal: Boolean = false,
        var asrFinished: Boolean = false,
        var smoothedAmplitude: Float = 0f,
        var finishAction: FinishAction = FinishAction.COMMIT,
        var processingJob: Job? = null,
        val startedAtNs: Long = System.nanoTime()
    )

    // Chooses between committing the text alone and committing then sending it.
    private enum class FinishAction { COMMIT, COMMIT_AND_SEND }
}
