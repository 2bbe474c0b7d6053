/*
 * Applies one EngineCommand at a time to the RimeEngine singleton and packages the outcome as an
 * EngineExecution. execute first binds and checks the engine thread and clears the correction
 * touch context when the editor generation changes. It then runs the command's branch, which may
 * fill in commit text, a pass-through key code, appended candidates, an association result, a
 * commit origin or a success flag. Afterwards it reads a fresh EngineSnapshot from RimeEngine and
 * routes its candidates through CandidatePageAccumulator, which either keeps the held list or
 * replaces it, depending on the command and on whether the context is still current. isAssociate,
 * the space-suppression flag and the last editor generation persist between calls as plain fields
 * with no locking.
 */
package com.valmetia.inputmethod.engine

import android.view.KeyEvent
import com.valmetia.imemodule.manager.InputModeSwitcher
import com.valmetia.inputmethod.RimeEngine
import com.valmetia.inputmethod.association.AssociationCommitOrigin
import com.valmetia.inputmethod.association.AssociationSelectionResult
import com.valmetia.inputmethod.core.CandidateListItem

internal class RimeEngineBackend : EngineBackend {
    /**
     * True while association predictions are on offer; the Delete, Space and Enter routing reads
     * it, and it is copied into each snapshot. PredictAssociation sets it from whether items
     * exist, and SelectAssociation keeps it only for a Stale result with a snapshot. SelectPrefix,
     * SelectSyllable, NextPage, SetOptions, SetCharCase and Destroy leave it unchanged, and every
     * other command clears it.
     */
    private var isAssociate = false
    /**
     * Holds the candidate list shown across calls so NextPage can append to it; most other
     * commands replace it with the fresh snapshot's candidates under the context's candidate
     * revision.
     */
    private val candidatePages = CandidatePageAccumulator()
    /**
     * Editor generation for which the correction touch context was last cleared; starting as null
     * makes the first execute always clear it.
     */
    private var touchEditorGeneration: Long? = null
    /**
     * Given the snapshot's sequence and raw composition on every execute to fill
     * nextKeyProbabilitySnapshot.
     */
    private val nextKeyPosteriorCalculator = PinyinNextKeyPosteriorCalculator()
    // Set when a key input auto-committed text that should swallow the
    // following Chinese space.
    private var suppressNextChineseSpaceAfterAutoCommit = false

    override fun execute(
        command: EngineCommand,
        context: EngineTaskContext,
        isContextCurrent: () -> Boolean,
    ): EngineExecution {
        // This thread's id is passed to bindEngineThread on every call, before requireEngineThread
        // runs its check.
        RimeEngine.bindEngineThread(Thread.currentThread().id)
        RimeEngine.requireEngineThread()
        // Clear the correction touch context once per editor generation,
        // before the command is processed.
        if (touchEditorGeneration != context.editorGeneration) {
            RimeEngine.clearCorrectionTouchContext()
            touchEditorGeneration = context.editorGeneration
        }
        // Each of these stays null or empty unless the command's branch sets it, so the execution
        // reports only what that command produced; operationSucceeded is set only by
        // ClearPersonalDictionary.
        var commitText: String? = null
        var passThroughKeyCode: Int? = null
        var newCandidates: List<EngineCandidate> = emptyList()
        var assocSelectionResult: AssociationSelectionResult? = null
        var commitOrigin: AssociationCommitOrigin? = null
        var operationSucceeded: Boolean? = null

        // Only key input, Space and association prediction keep the pending
        // space suppression; every other command clears it.
        when (command) {
            is EngineCommand.InputKey,
            EngineCommand.SpaceOrCommit,
            is EngineCommand.PredictAssociation,
            -> Unit
            else -> suppressNextChineseSpaceAfterAutoCommit = false
        }

        when (command) {
            is EngineCommand.Initialize -> {
                RimeEngine.resetAndSelectSchema(command.schema, command.fullCheck)
                // In this branch and the next two, options are applied after the schema is chosen,
                // and association mode is dropped.
                applyOptions(command.traditional, command.emoji)
                isAssociate = false
            }
            is EngineCommand.SelectSchema -> {
                RimeEngine.selectSchema(command.schema)
                applyOptions(command.traditional, command.emoji)
                isAssociate = false
            }
            is EngineCommand.ClearPersonalDictionary -> {
                operationSucceeded = RimeEngine.clearPersonalDictionaryAndSelectSchema(command.schema)
                applyOptions(command.traditional, command.emoji)
                isAssociate = false
            }
            is EngineCommand.InputKey -> {
                // The key goes to the engine first, then any text it auto-committed is drained; a
                // null or empty commit leaves commitOrigin null.
                RimeEngine.onNormalKey(command.stroke.toKeyEvent(), command.gesture)
                isAssociate = false
                commitText = RimeEngine.takePendingCommit()
                // Recomputed on every InputKey, so the flag lasts only until the next key; only
                // SpaceOrCommit acts on it.
                suppressNextChineseSpaceAfterAutoCommit =
                    ChineseSpaceCommitPolicy.shouldSuppressNextSpace(
                        InputModeSwitcher.isChinese,
                        commitText
                    )
                if (!commitText.isNullOrEmpty()) {
                    commitOrigin = AssociationCommitOrigin.DECODING_CANDIDATE
                }
            }
            EngineCommand.DeleteOrPassThrough -> {
                // Order matters: association routing wins and also resets the engine, then a
                // finished composition passes Delete on to the editor, and only otherwise does the
                // engine delete inside the composition.
                val associationKeyCode = AssociationInputRouting.passThroughKeyCode(
                    isAssociate,
                    KeyEvent.KEYCODE_DEL
                )
                if (associationKeyCode != null) {
                    passThroughKeyCode = associationKeyCode
                    RimeEngine.reset()
                } else if (RimeEngine.isFinish()) {
                    passThroughKeyCode = KeyEvent.KEYCODE_DEL
                } else {
                    RimeEngine.onDeleteKey()
                }
                isAssociate = false
            }
            EngineCommand.SpaceOrCommit -> {
                // The flag is read and cleared before branching, so it affects exactly this one
                // space.
                val suppressAutoSpace = suppressNextChineseSpaceAfterAutoCommit
                suppressNextChineseSpaceAfterAutoCommit = false
                val associationKeyCode = AssociationInputRouting.passThroughKeyCode(
                    isAssociate,
                    KeyEvent.KEYCODE_SPACE
                )
                // Checked before association routing, so a suppressed space is swallowed even
                // while predictions are shown, and neither a pass-through key nor a commit is
                // reported.
                if (suppressAutoSpace) {
                    // The preceding key already auto-committed; consume this
                    // space instead of inserting another one.
                    RimeEngine.reset()
                } else if (associationKeyCode != null) {
                    passThroughKeyCode = associationKeyCode
                    RimeEngine.reset()
                } else if (RimeEngine.isFinish()) {
                    passThroughKeyCode = KeyEvent.KEYCODE_SPACE
                } else {
                    // Space commits candidate 0 without resetting the engine here, unlike Enter.
                    commitText = RimeEngine.selectCandidate(0)
                    commitOrigin = AssociationCommitOrigin.SPACE_COMMIT
                }
                isAssociate = false
            }
            EngineCommand.EnterOrCommit -> {
                val associationKeyCode = AssociationInputRouting.passThroughKeyCode(
                    isAssociate,
                    KeyEvent.KEYCODE_ENTER
                )
                if (associationKeyCode != null) {
                    passThroughKeyCode = associationKeyCode
                    RimeEngine.reset()
                } else if (RimeEngine.isFinish()) {
                    passThroughKeyCode = KeyEvent.KEYCODE_ENTER
                } else {
                    // Enter commits the composition text from compositionForCommit rather than a
                    // candidate, then resets the engine.
                    commitText = RimeEngine.compositionForCommit()
                    commitOrigin = AssociationCommitOrigin.ENTER_COMMIT
                    RimeEngine.reset()
                }
                isAssociate = false
            }
            is EngineCommand.SelectCandidate -> {
                commitText = RimeEngine.selectCandidate(command.index)
                // The pending commit is drained and discarded; commitText comes only from
                // selectCandidate's return value.
                RimeEngine.takePendingCommit()
                commitOrigin = AssociationCommitOrigin.DECODING_CANDIDATE
                isAssociate = false
            }
            is EngineCommand.SelectAssociation -> {
                val result = RimeEngine.selectAssociation(command.candidate)
                assocSelectionResult = result
                commitText = result?.text
                commitOrigin = AssociationCommitOrigin.ASSOCIATION_CANDIDATE
                // Association mode survives only when the selection comes back Stale and the
                // engine still holds an association snapshot; a null result leaves commitText
                // null.
                isAssociate = result is AssociationSelectionResult.Stale &&
                    RimeEngine.associationSnapshot != null
            }
            is EngineCommand.SelectPrefix -> RimeEngine.selectPinyin(command.index)
            is EngineCommand.SelectSyllable -> RimeEngine.selectQwertySyllable(command.syllable)
            EngineCommand.NextPage -> {
                val composition = RimeEngine.rawComposition()
                // Same test as in snapshot: only the exact schema id "pinyin" is passed as
                // isPinyin to the correction policy.
                val isPinyin = RimeEngine.currentRimeSchemaCached == "pinyin"
                newCandidates = RimeEngine.nextPageCandidates.map { engineCandidate(it, isPinyin, composition) }
            }
            is EngineCommand.PredictAssociation -> {
                RimeEngine.predictAssociationWords(command.text, command.predictionKey)
                // Association mode turns on only when the prediction produced at least one item; a
                // missing snapshot counts as none.
                isAssociate = RimeEngine.associationSnapshot?.items?.isNotEmpty() == true
            }
            EngineCommand.Reset -> {
                RimeEngine.reset()
                isAssociate = false
                suppressNextChineseSpaceAfterAutoCommit = false
            }
            is EngineCommand.SetOptions -> applyOptions(command.traditional, command.emoji)
            is EngineCommand.SetCharCase -> RimeEngine.setCharCase(command.charCase)
            EngineCommand.Destroy -> RimeEngine.destroy()
        }

        // The base snapshot's candidates come from showCandidates; the branches below decide
        // whether they replace the held list or are set aside in its favour.
        val baseSnapshot = snapshot(context.sequence, context.editorGeneration)
        // Any case not matched below, including a PredictAssociation whose context is still
        // current, replaces the held list with the fresh candidates under the context's candidate
        // revision.
        val snapshot = when {
            // A NextPage with a current context appends the new page; for example, a page of 10
            // candidates is reported in appendedCandidates, while the snapshot shows whatever list
            // append returns.
            command == EngineCommand.NextPage && isContextCurrent() -> {
                val accumulated = candidatePages.append(newCandidates, context.candidateRevision)
                if (accumulated == null) {
                    // The page could not be appended; expose the accumulator's
                    // current candidates and report no appended ones.
                    newCandidates = emptyList()
                    baseSnapshot.copy(candidates = candidatePages.snapshot())
                } else {
                    baseSnapshot.copy(candidates = accumulated)
                }
            }
            // A NextPage whose context has gone stale reports no appended candidates and leaves
            // the held list untouched.
            command == EngineCommand.NextPage -> {
                newCandidates = emptyList()
                baseSnapshot.copy(candidates = candidatePages.snapshot())
            }
            command is EngineCommand.PredictAssociation && !isContextCurrent() -> {
                // The context is no longer current; keep the accumulated
                // candidates instead of replacing them.
                baseSnapshot.copy(candidates = candidatePages.snapshot())
            }
            else -> baseSnapshot.copy(
                candidates = candidatePages.replace(
                    baseSnapshot.candidates,
                    context.candidateRevision
                )
            )
        }
        // An empty commit string is reported as null, so callers see either real text or nothing.
        return EngineExecution(
            snapshot = snapshot,
            commitText = commitText?.takeIf { text -> text.isNotEmpty() },
            passThroughKeyCode = passThroughKeyCode,
            appendedCandidates = newCandidates,
            associationSelectionResult = assocSelectionResult,
            commitOrigin = commitOrigin,
            operationSucceeded = operationSucceeded,
        )
    }

    private fun applyOptions(traditional: Boolean, emoji: Boolean) {
        // Called after every schema change and by SetOptions, so both options are rewritten each
        // time.
        RimeEngine.setImeOption("traditionalization", traditional)
        RimeEngine.setImeOption("emoji", emoji)
    }

    private fun snapshot(sequence: Long, editorGeneration: Long): EngineSnapshot {
        // The composition is read once and shared by the candidate mapping and the next-key
        // calculator, so both see the same text.
        val composition = RimeEngine.rawComposition()
        val schema = RimeEngine.currentRimeSchemaCached
        val isPinyin = schema == "pinyin"
        return EngineSnapshot(
            sequence = sequence,
            generation = editorGeneration,
            candidates = RimeEngine.showCandidates.map { engineCandidate(it, isPinyin, composition) },
            rawComposition = composition,
            compositionTokens = RimeEngine.showCompositionTokens,
            prefixes = RimeEngine.prefixs.toList(),
            schema = schema,
            nativeSchema = RimeEngine.currentNativeRimeSchemaCached,
            expectedNativeSchema = RimeEngine.expectedNativeRimeSchemaCached,
            isFinish = RimeEngine.isFinish(),
            isAssociate = isAssociate,
            associationSnapshot = RimeEngine.associationSnapshot,
            nextKeyProbabilitySnapshot = nextKeyPosteriorCalculator.calculate(sequence, composition),
        )
    }

    private fun engineCandidate(item: CandidateListItem, isPinyin: Boolean, composition: String): EngineCandidate {
        val correction = QwertyCorrectionPolicy.correctionInfo(
            isPinyin,
            composition,
            item.comment,
            item.text,
        )
        // A custom comment takes precedence over correction, so a custom candidate keeps its
        // correction data but is labelled CUSTOM; RIME_LITERAL is used only for items with
        // neither.
        val source = when {
            QwertyCorrectionPolicy.isCustomCandidate(item.comment) -> EngineCandidateSource.CUSTOM
            correction != null -> EngineCandidateSource.RIME_CORRECTION
            else -> EngineCandidateSource.RIME_LITERAL
        }
        return EngineCandidate(
            item.comment,
            item.text,
            source = source,
            correction = correction,
        )
    }
}
