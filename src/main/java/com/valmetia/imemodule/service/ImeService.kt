package com.valmetia.imemodule.service

import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import com.valmetia.imemodule.application.Launcher
import com.valmetia.imemodule.databinding.SdkCandidateContainerBinding
import com.valmetia.imemodule.keyboard.InputView
import com.valmetia.imemodule.manager.InputModeSwitcher
import com.valmetia.imemodule.metrics.UsageMetrics
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.view.CandidateUiSnapshot
import com.valmetia.imemodule.view.CandidateUiSelection
import com.valmetia.inputmethod.association.AssociationCommitOrigin
import com.valmetia.inputmethod.association.AssociationOwnedCommitPolicy
import com.valmetia.inputmethod.association.AssociationTriggerContext
import com.valmetia.inputmethod.association.AssociationTriggerCoordinator
import com.valmetia.inputmethod.association.AssociationTriggerDecision
import com.valmetia.imemodule.keyboard.PinyinDisplayPolicy
import android.util.Log
import com.valmetia.imemodule.BuildConfig
import com.valmetia.imemodule.assistant.AssistantEventLogger
import com.valmetia.imemodule.assistant.AssistantRequestFields
import com.valmetia.imemodule.assistant.AssistantSuggestion
import com.valmetia.imemodule.assistant.CommunicationAssistantClient
import com.valmetia.imemodule.auth.AuthSessionStore
import com.valmetia.imemodule.communication.ui.RecognitionPanelModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * 输入法服务：创建键盘视图，把编辑框的开始/结束输入、光标变化与实体按键交给键盘与解码，
 * 并负责把文本写入编辑框（智能空格、联想触发）。引擎在 [Launcher] 启动（及失败后的恢复）完成后才开始解码。
 */
class ImeService : InputMethodService() {
    lateinit var mInputView: InputView
        private set
    private var candidateBinding: SdkCandidateContainerBinding? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private val associationCoordinator = AssociationTriggerCoordinator()
    private var selectionStart = 0
    private var selectionEnd = 0
    private var lastChineseMode = InputModeSwitcher.MASK_SKB_LAYOUT_QWERTY_PINYIN or InputModeSwitcher.MASK_LANGUAGE_CN

    /** The text shown as composing in the editor, kept to tell it from the stable text. */
    private var editorComposition = ""

    override fun onCreateInputView(): View {
        mInputView = InputView(this, this)
        return mInputView
    }

    override fun onCreateCandidatesView(): View {
        val binding = SdkCandidateContainerBinding.inflate(layoutInflater)
        binding.candidatesBar.setOnCandidateClickListener { candidate -> mInputView.chooseAndUpdate(candidate) }
        candidateBinding = binding
        return binding.root
    }

    override fun onEvaluateFullscreenMode(): Boolean = false

    override fun onStartInput(attribute: EditorInfo, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        selectionStart = attribute.initialSelStart.coerceAtLeast(0)
        selectionEnd = attribute.initialSelEnd.coerceAtLeast(0)
        editorComposition = ""
        associationCoordinator.onUserStateChanged()
    }

    override fun onStartInputView(info: EditorInfo, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        UsageMetrics.keyboardShown()
        mInputView.onStartInputView(info, restarting)
        // A new editor: what the engine still holds for the previous one is dropped at once, so keys
        // typed from now on belong to this editor. The engine runs them once it has started (or
        // recovered after a failed start).
        DecodingInfo.beginEditorSession { mInputView.updateCandidateBar() }
        Launcher.instance.runAfterImeInitialization { ready ->
            mainHandler.post {
                if (ready) mInputView.updateCandidateBar()
            }
        }
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        startedVoiceInput?.onFinishInput()
        finishComposing()
        DecodingInfo.reset()
        super.onFinishInputView(finishingInput)
    }

    override fun onUpdateSelection(
        oldSelStart: Int,
        oldSelEnd: Int,
        newSelStart: Int,
        newSelEnd: Int,
        candidatesStart: Int,
        candidatesEnd: Int,
    ) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        selectionStart = newSelStart
        selectionEnd = newSelEnd
        startedVoiceInput?.onSelectionChanged(newSelStart, newSelEnd)
        val ic = currentInputConnection ?: return
        val decision = associationCoordinator.onSelectionUpdate(
            AssociationTriggerContext(
                editorId = editorId(),
                inputEpoch = associationCoordinator.inputEpoch,
                selectionStart = newSelStart,
                selectionEnd = newSelEnd,
                textBeforeCursor = ic.getTextBeforeCursor(CONTEXT_LENGTH, 0)?.toString().orEmpty(),
                textAfterCursor = ic.getTextAfterCursor(CONTEXT_LENGTH, 0)?.toString().orEmpty(),
                isComposing = candidatesStart >= 0 && candidatesEnd > candidatesStart,
                isChinese = InputModeSwitcher.isChinese,
                isAssociationEnabled = true,
                isSensitiveOrStructuredEditor = !::mInputView.isInitialized || mInputView.isSensitiveEditor(),
                isUserClosed = false,
            )
        )
        if (decision is AssociationTriggerDecision.Verified) {
            val textBefore = ic.getTextBeforeCursor(CONTEXT_LENGTH, 0)?.toString().orEmpty()
            DecodingInfo.predictAssociation(decision.committedSuffix(textBefore)) { update -> mInputView.applyDecodeUpdate(update) }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val target = ImeKeyDispatchPolicy.resolve(
            isSoftKeyboard = isInputViewShown,
            isInputViewReady = ::mInputView.isInitialized,
            isHardwareKeyboard = event.deviceId != KeyCharacterMap.VIRTUAL_KEYBOARD && !event.isSystem && event.isPrintingKey,
            isCandidateViewReady = candidateBinding != null,
        )
        return when (target) {
            ImeKeyDispatchPolicy.Target.SOFT_INPUT_VIEW -> super.onKeyDown(keyCode, event)
            ImeKeyDispatchPolicy.Target.HARDWARE_CANDIDATE_VIEW -> {
                if (InputModeSwitcher.isChinese && keyCode in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z) {
                    DecodingInfo.inputKey(keyCode, null) { update ->
                        mInputView.applyDecodeUpdate(update)
                        showFloatCandidates()
                    }
                    true
                } else {
                    super.onKeyDown(keyCode, event)
                }
            }
            ImeKeyDispatchPolicy.Target.SYSTEM -> super.onKeyDown(keyCode, event)
        }
    }

    private fun showFloatCandidates() {
        val presentation = DecodingInfo.getCandidatePresentation()
        setCandidatesViewShown(presentation.candidates.isNotEmpty())
        candidateBinding?.candidatesBar?.show(
            CandidateUiSnapshot.create(
                presentation.revision, presentation.composition, presentation.candidates,
                DecodingInfo.activeCandidate, presentation.isAssociate, presentation.associationSnapshot,
            )
        )
    }

    /** A key was typed: a pending association for an earlier commit no longer applies. */
    fun onUserInput() {
        associationCoordinator.onUserStateChanged()
    }

    /** Writes [text] into the editor in place of the composition, spaced from the text before it. */
    fun commitText(text: String, origin: AssociationCommitOrigin = AssociationCommitOrigin.DIRECT_TEXT) {
        if (mInputView.commitToCommonPhraseEditor(text)) return
        val ic = currentInputConnection ?: return
        val input = AppPrefs.getInstance().input
        val before = stableTextBeforeCursor()
        var output = text
        if (!InputModeSwitcher.isChinese && !mInputView.isSensitiveEditor()) {
            output = EnglishAutoCapitalizePolicy.apply(output, before, input.englishAutoCapitalize.value)
        }
        output = SmartSpacingPolicy.apply(
            before.lastOrNull(), output, input.spaceChineseEnglish.value, input.spaceChineseNumber.value
        )
        associationCoordinator.beginImeCommit(
            editorId(), origin,
            AssociationOwnedCommitPolicy.stableCursorBeforeCommit(selectionStart, editorComposition), output
        )
        startedVoiceInput?.onCommitText(output)
        ic.commitText(output, 1)
        editorComposition = ""
        UsageMetrics.inputCharacters(output.codePointCount(0, output.length).toLong())
    }

    /** Shows [composition] as the editor's composing text ("" removes it). */
    fun setComposingText(composition: String) {
        if (mInputView.showCommonPhraseComposition(composition)) return
        if (composition == editorComposition) return
        startedVoiceInput?.onSetComposingText(composition)
        currentInputConnection?.setComposingText(composition, 1)
        editorComposition = composition
    }

    fun finishComposing() {
        if (editorComposition.isNotEmpty()) setComposingText("")
    }

    /** The editor's text before the cursor, less the composition shown in it. */
    fun stableTextBeforeCursor(): String {
        val before = currentInputConnection?.getTextBeforeCursor(CONTEXT_LENGTH, 0)?.toString().orEmpty()
        return EditorTextContextPolicy.stableTextBeforeCursor(before, PinyinDisplayPolicy.editorComposition(editorComposition))
    }

    /** Deletes the selection, or the character before the cursor. */
    fun deleteBeforeCursor() {
        if (mInputView.deleteInCommonPhraseEditor()) return
        val ic = currentInputConnection ?: return
        if (!ic.getSelectedText(0).isNullOrEmpty()) {
            startedVoiceInput?.onDeleteBeforeCursor(1)
            ic.commitText("", 1)
            return
        }
        val before = ic.getTextBeforeCursor(2, 0)?.toString().orEmpty()
        val last = com.valmetia.imemodule.keyboard.DeleteGestureSupport.lastCodePoint(before) ?: return
        startedVoiceInput?.onDeleteBeforeCursor(last.length)
        ic.deleteSurroundingText(last.length, 0)
    }

    /** Enter: the editor's action when it declares one, else a new line. */
    fun performEnter() {
        val info = currentInputEditorInfo
        val action = info?.imeOptions?.and(EditorInfo.IME_MASK_ACTION) ?: EditorInfo.IME_ACTION_NONE
        val noEnterAction = info != null && info.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION != 0
        if (!noEnterAction && action != EditorInfo.IME_ACTION_NONE && action != EditorInfo.IME_ACTION_UNSPECIFIED) {
            performEditorAction(action)
        } else {
            commitText("\n")
        }
    }

    fun performEditorAction(action: Int) {
        currentInputConnection?.performEditorAction(action)
    }

    /** Chinese and English take turns; English types on the QWERTY keyboard. */
    fun switchLanguage() {
        if (InputModeSwitcher.isChinese) {
            lastChineseMode = InputModeSwitcher.inputMode
            InputModeSwitcher.inputMode = InputModeSwitcher.MASK_SKB_LAYOUT_QWERTY_PINYIN or InputModeSwitcher.MASK_LANGUAGE_EN
        } else {
            InputModeSwitcher.inputMode = lastChineseMode
        }
    }

    internal fun editorId(): String {
        val info = currentInputEditorInfo ?: return ""
        return "${info.packageName}:${info.fieldId}"
    }

    companion object {
        private const val CONTEXT_LENGTH = 64
    }

    // Reply assistant
    internal val communicationAssistantClient by lazy {
        val authSessionStore = AuthSessionStore(this)
        CommunicationAssistantClient(
            originProvider = { BuildConfig.DIFY_HTTP_ORIGIN },
            tokenProvider = { authSessionStore.load()?.token },
            timingListener = { event ->
                logCommunicationTiming(event.event, event.requestId, event.status.orEmpty(), event.elapsedMs, event.error)
            }
        )
    }
    internal val communicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal val assistantEventLogger by lazy { AssistantEventLogger(this) }
    /** Bumped by every request and by closing the panel: results of older requests are dropped. */
    internal var assistantGenerationToken = 0L
    internal var assistantConversationId: String? = null
    /** The request the suggestions on screen answer; a typed instruction refines it. */
    internal var assistantBaseRequest: AssistantRequestFields? = null
    internal var assistantLastSuggestions: List<AssistantSuggestion> = emptyList()
    /** The chat the assistant answers when one was read from the screen; its customer's profile is kept. */
    internal var assistantRecognitionModel = RecognitionPanelModel()
    /** While an assistant instruction is typed, the keyboard writes into it instead of the editor. */
    internal var assistantInstructionConnection: InputConnection? = null

    override fun getCurrentInputConnection(): InputConnection? =
        assistantInstructionConnection ?: super.getCurrentInputConnection()

    fun logCommunicationTiming(
        stage: String,
        traceId: String,
        result: String,
        elapsedMs: Long,
        detail: String? = null,
        workflowRunId: String? = null,
        difyTaskId: String? = null,
    ) {
        Log.i("ImeAssistant", "$stage trace=$traceId result=$result elapsedMs=$elapsedMs" +
            (detail?.let { " detail=$it" } ?: "") + (workflowRunId?.let { " run=$it" } ?: "") + (difyTaskId?.let { " task=$it" } ?: ""))
    }

    // Voice input
    private val voiceInputHolder = lazy { ImeVoiceInput(this) }
    internal val voiceInput by voiceInputHolder

    /** Null until voice input was first used: until then it has nothing to follow. */
    private val startedVoiceInput: ImeVoiceInput? get() = if (voiceInputHolder.isInitialized()) voiceInput else null

    override fun onDestroy() {
        startedVoiceInput?.destroy()
        communicationScope.cancel()
        super.onDestroy()
    }
}

/**
 * The units are in the names: milliseconds and dp. Convert dp before comparing it with touch
 * pixels.
 */
internal const val VOICE_IMMEDIATE_SEND_SETTLE_MS = 80L

internal const val OUTSIDE_TOUCH_BACK_EDGE_FALLBACK_DP = 24f

internal const val OUTSIDE_TOUCH_HIDE_DELAY_MS = 420L
