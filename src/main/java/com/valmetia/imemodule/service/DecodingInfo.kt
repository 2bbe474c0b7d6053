/*
 * Keeps the IME's decoding state as a singleton and sends every editing action to the Rime engine
 * through one path. Each public operation wraps an EngineCommand and calls submit, which opens a
 * presentation request and a tracked operation before handing the command to the dispatcher with a
 * callback. When the engine answers, deliver closes the operation, stores the new snapshot and
 * candidate content if the delivery says to apply it, starts engine recovery on failure, and then
 * reports a DecodeUpdate to the caller. Candidates are read from the presentation state, while
 * composition, prefixes and flags are read from the stored snapshot.
 */
package com.valmetia.imemodule.service

import com.valmetia.imemodule.application.Launcher
import com.valmetia.imemodule.keyboard.KeyGesture
import com.valmetia.imemodule.keyboard.KeyProbabilitySnapshot
import com.valmetia.inputmethod.association.AssociationCandidate
import com.valmetia.inputmethod.core.CandidateListItem
import com.valmetia.inputmethod.engine.EngineCandidate
import com.valmetia.inputmethod.engine.EngineCommand
import com.valmetia.inputmethod.engine.EngineDelivery
import com.valmetia.inputmethod.engine.EngineDeliveryOutcome
import com.valmetia.inputmethod.engine.EngineKeyStroke
import com.valmetia.inputmethod.engine.EngineSnapshot
import com.valmetia.inputmethod.engine.RimeEngineRuntime
import android.view.KeyEvent

/** 将引擎快照的组合态、候选列表及联想状态转换为前端候选展示模型。 */
internal fun EngineSnapshot.toPresentationContent(): CandidatePresentationContent =
    CandidatePresentationContent(
        composition = composition,
        candidates = candidates.map(EngineCandidate::toUiItem),
        isAssociate = isAssociate,
        associationSnapshot = associationSnapshot,
    )

/**
 * 解码状态：把按键、选词、翻页等操作交给 Rime 引擎线程，把引擎交回的快照保存为当前的组合态与候选，
 * 并以 [DecodeUpdate] 通知调用方（上屏文本、透传按键、追加候选数）。结果在主线程交付。
 */
object DecodingInfo {
    // This is a getter, not a stored value, so each use reads the dispatcher that
    // RimeEngineRuntime holds at that moment.
    private val dispatcher get() = RimeEngineRuntime.dispatcher
    // It is seeded from the empty snapshot, so candidates is an empty list until the first applied
    // delivery.
    private val presentation = CandidatePresentationStateMachine(EngineSnapshot.EMPTY.toPresentationContent())
    // Because this is lazy, the tracker takes the dispatcher's current generation on first use,
    // not when the object is initialised.
    private val operations by lazy { CandidateOperationTracker(dispatcher.currentGeneration) }

    /** The snapshot last applied. */
    var snapshot: EngineSnapshot = EngineSnapshot.EMPTY
        // Only deliver writes this, and only when a delivery has applySnapshot set.
        private set

    /** The highlighted candidate. */
    var activeCandidate = 0

    /** True while a command sent to the engine has not come back. */
    val isCandidateUpdatePending: Boolean
        get() = operations.isPending

    val composition: String
        get() = snapshot.composition

    // These come from the presentation state rather than the snapshot, although both are replaced
    // together when a delivery is applied.
    val candidates: List<CandidateListItem>
        get() = presentation.state.content.candidates

    val isAssociate: Boolean
        get() = snapshot.isAssociate

    /** True when nothing is being composed (association candidates may still show). */
    val isFinish: Boolean
        get() = snapshot.isFinish

    val prefixes: List<String>
        get() = snapshot.prefixes

    val nextKeyProbabilities: KeyProbabilitySnapshot
        get() = snapshot.nextKeyProbabilitySnapshot

    // It reads the state once, so that revision, content, request id and the waiting flag all
    // describe the same moment.
    fun getCandidatePresentation(): CandidatePresentation {
        val state = presentation.state
        return CandidatePresentation(
            revision = state.revision,
            composition = state.content.composition,
            candidates = state.content.candidates,
            isAssociate = state.content.isAssociate,
            associationSnapshot = state.content.associationSnapshot,
            transitionRequestId = state.activeRequestId,
            isPending = state.isWaiting,
        )
    }

    fun getCandidateSize(): Int = candidates.size

    /** A new editor: work still queued for the previous one is dropped and the composition cleared. */
    internal fun beginEditorSession(onUpdate: (DecodeUpdate) -> Any? = {}) {
        // The generation is switched first so that the Reset submitted below is tracked under the
        // new generation.
        operations.switchGeneration(dispatcher.beginGeneration())
        submit(EngineCommand.Reset, onUpdate)
    }

    internal fun inputKey(keyCode: Int, gesture: KeyGesture?, onUpdate: (DecodeUpdate) -> Any?) {
        // Only the action and key code are set, so the stroke carries no modifier state from a
        // real event.
        val event = KeyEvent(KeyEvent.ACTION_DOWN, keyCode)
        submit(EngineCommand.InputKey(EngineKeyStroke.from(event), gesture), onUpdate)
    }

    internal fun deleteOrPassThrough(onUpdate: (DecodeUpdate) -> Any?) = submit(EngineCommand.DeleteOrPassThrough, onUpdate)

    internal fun spaceOrCommit(onUpdate: (DecodeUpdate) -> Any?) = submit(EngineCommand.SpaceOrCommit, onUpdate)

    internal fun enterOrCommit(onUpdate: (DecodeUpdate) -> Any?) = submit(EngineCommand.EnterOrCommit, onUpdate)

    internal fun selectCandidate(index: Int, onUpdate: (DecodeUpdate) -> Any?) = submit(EngineCommand.SelectCandidate(index), onUpdate)

    internal fun selectAssociation(candidate: AssociationCandidate, onUpdate: (DecodeUpdate) -> Any?) =
        submit(EngineCommand.SelectAssociation(candidate), onUpdate)

    internal fun selectPrefix(index: Int, onUpdate: (DecodeUpdate) -> Any?) = submit(EngineCommand.SelectPrefix(index), onUpdate)

    internal fun selectSyllable(syllable: String, onUpdate: (DecodeUpdate) -> Any?) = submit(EngineCommand.SelectSyllable(syllable), onUpdate)

    internal fun requestNextPage(onUpdate: (DecodeUpdate) -> Any?) = submit(EngineCommand.NextPage, onUpdate)

    internal fun predictAssociation(text: String, onUpdate: (DecodeUpdate) -> Any?) =
        submit(EngineCommand.PredictAssociation(text), onUpdate)

    // Unlike beginEditorSession, this keeps the current generation.
    internal fun reset(onUpdate: (DecodeUpdate) -> Any? = {}) = submit(EngineCommand.Reset, onUpdate)

    // Both ids are taken before the command is queued, so the callback can match its delivery to
    // this request.
    private fun submit(command: EngineCommand, onUpdate: (DecodeUpdate) -> Any?) {
        val requestId = presentation.begin()
        val operation = operations.begin()
        dispatcher.submit(command) { delivery -> deliver(delivery, requestId, operation, onUpdate) }
    }

    private fun deliver(delivery: EngineDelivery, requestId: Long, operation: Long, onUpdate: (DecodeUpdate) -> Any?) {
        // The operation is completed before anything else, so isCandidateUpdatePending is already
        // updated when onUpdate runs.
        operations.complete(operation)
        val execution = delivery.execution
        if (delivery.applySnapshot) {
            snapshot = execution.snapshot
            activeCandidate = 0
            presentation.complete(requestId, execution.snapshot.toPresentationContent())
        } else if (presentation.isCurrent(requestId)) {
            presentation.complete(requestId, presentation.state.content)
        }
        // Recovery is started after the state has been updated and before the caller is notified;
        // its completion callback does nothing.
        if (delivery.outcome == EngineDeliveryOutcome.FAILED) {
            // The engine failed this command: it is restarted, and the next command runs on it.
            Launcher.instance.recoverAfterRimeEngineFailure(allowImmediateRecovery = false) {}
        }
        // The caller is notified on every outcome, including failed and cancelled ones; appended
        // candidates are reported only as a count.
        onUpdate(
            DecodeUpdate(
                appliedSnapshot = delivery.applySnapshot,
                deliveryOutcome = delivery.outcome,
                commitText = execution.commitText,
                passThroughKeyCode = execution.passThroughKeyCode,
                appendedCandidateCount = execution.appendedCandidates.size,
                associationSelectionResult = execution.associationSelectionResult,
                commitOrigin = execution.commitOrigin,
                cancellationReason = delivery.cancellationReason,
            )
        )
    }
}
