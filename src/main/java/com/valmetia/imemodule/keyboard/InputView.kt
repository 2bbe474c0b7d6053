package com.valmetia.imemodule.keyboard

import android.annotation.SuppressLint
import android.content.Context
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import com.valmetia.imemodule.application.Launcher
import com.valmetia.imemodule.callback.IResponseKeyEvent
import com.valmetia.imemodule.database.DataBaseKT
import com.valmetia.imemodule.database.entry.Phrase
import com.valmetia.imemodule.databinding.SdkSkbContainerBinding
import com.valmetia.imemodule.entity.keyboard.KeyboardHeightAdjustmentLayoutPolicy
import com.valmetia.imemodule.entity.keyboard.KeyboardHeightAdjustmentPolicy
import com.valmetia.imemodule.entity.keyboard.SoftKey
import com.valmetia.imemodule.keyboard.container.HandwritingContainer
import com.valmetia.imemodule.keyboard.container.CommonPhraseContainer
import com.valmetia.imemodule.keyboard.container.InputBaseContainer
import com.valmetia.imemodule.manager.InputModeSwitcher
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.prefs.behavior.PopupMenuMode
import com.valmetia.imemodule.service.ClipboardHelper
import com.valmetia.imemodule.service.ClipboardSuggestionPolicy
import com.valmetia.imemodule.service.DecodeUpdate
import com.valmetia.imemodule.service.DecodingInfo
import com.valmetia.imemodule.service.EnglishAutoCapitalizePolicy
import com.valmetia.imemodule.service.ImeService
import com.valmetia.imemodule.singleton.EnvironmentSingleton
import com.valmetia.imemodule.view.CandidateRightControl
import com.valmetia.imemodule.view.CandidateUiItem
import com.valmetia.imemodule.view.CandidateUiSelection
import com.valmetia.imemodule.view.CandidateUiSnapshot
import com.valmetia.imemodule.view.CandidatesBar
import com.valmetia.inputmethod.CommonPhraseActionPolicy
import com.valmetia.inputmethod.CommonPhraseQuickMatchPolicy
import com.valmetia.inputmethod.association.AssociationCommitOrigin
import com.valmetia.inputmethod.core.CandidateListItem
import com.valmetia.inputmethod.handwriting.HandwritingCandidateSession
import com.valmetia.inputmethod.handwriting.InkPoint
import com.valmetia.inputmethod.handwriting.configuredHandwritingBackend
import com.valmetia.inputmethod.text.EnglishCaseTracker
import com.valmetia.imemodule.communication.ui.RecognitionPanelModel
import android.view.Gravity
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import android.app.role.RoleManager
import android.content.ComponentName
import android.os.Build
import android.service.voice.VoiceInteractionService
import com.valmetia.imemodule.assistant.YouzanVoiceInteractionService
import com.valmetia.imemodule.communication.capture.CommunicationCaptureRuntime
import android.widget.LinearLayout
import android.widget.TextView
import com.valmetia.imemodule.BuildConfig
import com.valmetia.imemodule.R
import com.valmetia.imemodule.assistant.AssistantSuggestion
import com.valmetia.imemodule.assistant.HelperVoiceCopy
import com.valmetia.imemodule.expert.ExpertSelectionStore
import com.valmetia.imemodule.keyboard.container.AssistantPanelContainer
import com.valmetia.imemodule.service.isAssistantNetworkAllowed
import com.valmetia.imemodule.service.startAssistantGeneration
import com.valmetia.imemodule.voice.VoiceInputController
import com.valmetia.imemodule.voice.VoiceInputListener
import com.valmetia.imemodule.voice.VoiceTextSink
import com.valmetia.imemodule.voice.model.VoiceInputError
import com.valmetia.imemodule.voice.model.VoiceInputState
import com.valmetia.imemodule.voice.network.DoubaoAsrWebSocketClient
import com.valmetia.inputmethod.core.Kernel

/**
 * 输入法主视图：候选词栏在上，键盘区域（[com.valmetia.imemodule.keyboard.container.InputViewParent]）在下。
 * 按键交给解码（中文）或直接上屏（英文、符号），解码结果经 [applyDecodeUpdate] 回到这里：上屏、透传按键、刷新组合态与候选。
 */
@SuppressLint("ViewConstructor")
class InputView(context: Context, val service: ImeService) : RelativeLayout(context), IResponseKeyEvent {
    private val binding = SdkSkbContainerBinding.inflate(LayoutInflater.from(context), this, true)
    val mSkbCandidatesBarView: CandidatesBar = binding.candidatesBar
    private var editorInfo: EditorInfo? = null
    /** English words: the case Shift or caps lock gave each letter of the composition. */
    private val typedCases = EnglishCaseTracker()

    init {
        binding.ivFloatKeyboardHandle.visibility = View.GONE
        binding.llSkbHolderLayoutLeft.root.visibility = View.GONE
        binding.llSkbHolderLayoutRight.root.visibility = View.GONE
        KeyboardManager.instance.setData(binding.skbInputKeyboardView, this)
        KeyboardManager.instance.switchKeyboard()
        mSkbCandidatesBarView.setOnCandidateClickListener { candidate -> chooseAndUpdate(candidate) }
        mSkbCandidatesBarView.setOnNextPageListener { requestNextPage() }
        mSkbCandidatesBarView.setOnRightControlListener { control ->
            if (control == CandidateRightControl.DISMISS_ASSOCIATIONS) resetToIdleState() else onExpandControl(control)
        }
        mSkbCandidatesBarView.setOnMenuListener { KeyboardManager.instance.toggleToolPanel() }
    }

    /** The typing keyboard on screen, or null while a panel is shown. */
    val inputContainer: InputBaseContainer?
        get() = KeyboardManager.instance.currentContainer as? InputBaseContainer

    fun onStartInputView(info: EditorInfo, restarting: Boolean) {
        if (!restarting) dropAssistantRequest()
        editorInfo = info
        syncRimeSchema()
        KeyboardManager.instance.switchKeyboard()
        updateShiftForContext()
        updateCandidateBar()
    }

    /** A password field: no correction, association or composition in the editor. */
    fun isSensitiveEditor(): Boolean {
        val inputType = editorInfo?.inputType ?: return false
        val variation = inputType and InputType.TYPE_MASK_VARIATION
        return when (inputType and InputType.TYPE_MASK_CLASS) {
            InputType.TYPE_CLASS_TEXT -> variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
            InputType.TYPE_CLASS_NUMBER -> variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD
            else -> false
        }
    }

    override fun responseKeyEvent(sKey: SoftKey) {
        responseKeyEvent(sKey, null)
    }

    /** A key tapped on the soft keyboard; [gesture] carries the touch when the hit was ambiguous. */
    internal fun responseKeyEvent(sKey: SoftKey, gesture: KeyGesture?) {
        service.onUserInput()
        val engine = InputModeSwitcher.isChinese || isEnglishWords()
        val composing = engine && !DecodingInfo.isFinish
        when {
            isT9PadKey(sKey) -> DecodingInfo.inputKey(t9KeyCode(sKey), gesture, ProcessInputThirdUpdateReference(this))
            sKey.isLetter && engine -> {
                // An English word's first letter hands the shift state (1 Shift, 2 caps lock) to the engine as the bar's case.
                if (!InputModeSwitcher.isChinese && !composing) Kernel.setCharCase(inputContainer?.softKeyboard?.shiftState ?: 0)
                val letter = if (InputModeSwitcher.isChinese) "" else shiftedLetter(sKey)
                DecodingInfo.inputKey(sKey.code, gesture) { update -> letter.firstOrNull()?.let(typedCases::recordLetter); applyDecodeUpdate(update) }
            }
            sKey.isLetter -> commitEnglishLetter(sKey)
            sKey.code == KeyEvent.KEYCODE_DEL -> if (engine) {
                if (composing) typedCases.deleteLastKey()
                DecodingInfo.deleteOrPassThrough(ProcessFunctionKeyUpdateReference(this))
            } else {
                service.deleteBeforeCursor()
                updateShiftForContext()
            }
            sKey.code == KeyEvent.KEYCODE_SPACE -> if (InputModeSwitcher.isChinese) {
                DecodingInfo.spaceOrCommit(ProcessFunctionKeySecondUpdateReference(this))
            } else if (composing) {
                // English words: the letters as typed, then the space.
                DecodingInfo.enterOrCommit { update -> applyDecodeUpdate(update); service.commitText(" "); updateShiftForContext() }
            } else {
                service.commitText(" ")
                updateShiftForContext()
            }
            sKey.code == KeyEvent.KEYCODE_ENTER && isCommonPhraseEditorActive -> onCommonPhraseEnter()
            sKey.code == KeyEvent.KEYCODE_ENTER -> if (composing) {
                DecodingInfo.enterOrCommit(ProcessFunctionKeyThirdUpdateReference(this))
            } else {
                service.performEnter()
            }
            sKey.code == KeyEvent.KEYCODE_SHIFT_LEFT -> inputContainer?.softKeyboard?.let { keyboard ->
                keyboard.shiftState = (keyboard.shiftState + 1) % 3
                inputContainer?.invalidate()
            }
            sKey.code == SoftKey.KEYCODE_LANGUAGE -> switchLanguage()
            sKey.code == SoftKey.KEYCODE_SYMBOL -> KeyboardManager.instance.showSymbols()
            sKey.code == SoftKey.KEYCODE_NUMBER -> KeyboardManager.instance.switchNumberKeyboard()
            sKey.code == SoftKey.KEYCODE_RETURN -> KeyboardManager.instance.switchKeyboard()
            sKey.isTextKey -> if (composing) {
                // The composition is committed first (English words: the letters as typed), then the symbol after it.
                (if (InputModeSwitcher.isChinese) DecodingInfo::spaceOrCommit else DecodingInfo::enterOrCommit) { update ->
                    applyDecodeUpdate(update)
                    service.commitText(sKey.keyLabel)
                }
            } else {
                service.commitText(sKey.keyLabel)
            }
        }
    }

    override fun responseLongKeyEvent(result: Pair<PopupMenuMode, String?>) {
        val (mode, text) = result
        if (mode == PopupMenuMode.Text && !text.isNullOrEmpty()) service.commitText(text)
    }

    private fun commitEnglishLetter(sKey: SoftKey) {
        service.commitText(shiftedLetter(sKey))
        updateShiftForContext()
    }

    /** The letter in the case the shift gives it. */
    private fun shiftedLetter(sKey: SoftKey): String {
        val keyboard = inputContainer?.softKeyboard
        val shifted = (keyboard?.shiftState ?: 0) != 0
        val letter = if (shifted) sKey.letter().uppercase() else sKey.letter()
        // A one-shot shift lasts one letter; caps lock stays.
        if (keyboard?.shiftState == 1) keyboard.shiftState = 0
        return letter
    }

    /** At a sentence start the English keyboard takes a one-shot shift. */
    private fun updateShiftForContext() {
        val keyboard = inputContainer?.softKeyboard ?: return
        if (InputModeSwitcher.isChinese || keyboard.shiftState == 2) return
        val enabled = AppPrefs.getInstance().input.englishAutoCapitalize.value && !isSensitiveEditor()
        keyboard.shiftState = if (EnglishAutoCapitalizePolicy.shouldUseOneShotShift(service.stableTextBeforeCursor(), enabled)) 1 else 0
        inputContainer?.invalidate()
    }

    private fun switchLanguage() {
        DecodingInfo.reset(ResetCandidateWindowUpdateReference(this))
        service.finishComposing()
        service.switchLanguage()
        syncRimeSchema()
        KeyboardManager.instance.switchKeyboard()
        updateShiftForContext()
    }

    /** A candidate tapped in the bar or the expanded grid. */
    fun chooseAndUpdate(candidate: CandidateUiItem) {
        if (commitOfferedCandidate(candidate)) return
        when (val selection = candidate.selection) {
            is CandidateUiSelection.Normal ->
                DecodingInfo.selectCandidate(selection.position, ChooseAndUpdateUpdateReference(this))
            is CandidateUiSelection.Association ->
                DecodingInfo.selectAssociation(selection.candidate, ChooseAndUpdateUpdateReference(this))
            is CandidateUiSelection.Handwriting -> commitHandwriting(selection)
        }
    }

    fun selectSyllable(syllable: String) {
        DecodingInfo.selectSyllable(syllable, SelectSyllableUpdateReference(this))
    }

    fun selectPrefix(index: Int) {
        DecodingInfo.selectPrefix(index, SelectPrefixUpdateReference(this))
    }

    /** Asks the engine for the next page of candidates; the bar shows them when they come. */
    fun requestNextPage() {
        DecodingInfo.requestNextPage { update -> if (update.appendedCandidateCount > 0) updateCandidateBar() }
    }

    /** Clears the composition and candidates (association included). */
    fun resetToIdleState() {
        DecodingInfo.reset(ResetCandidateWindowUpdateReference(this))
    }

    internal fun applyDecodeUpdate(update: DecodeUpdate) {
        update.commitText?.let { raw ->
            val text = if (update.commitOrigin == AssociationCommitOrigin.ENTER_COMMIT) typedCases.applyTo(raw) else raw
            // 智能加空格: an English word taken from the candidates is followed by a space.
            val space = !InputModeSwitcher.isChinese && update.commitOrigin == AssociationCommitOrigin.DECODING_CANDIDATE &&
                AppPrefs.getInstance().input.abcSpaceAuto.value
            service.commitText(if (space) "$text " else text, update.commitOrigin ?: AssociationCommitOrigin.DECODING_CANDIDATE)
        }
        when (update.passThroughKeyCode) {
            KeyEvent.KEYCODE_DEL -> service.deleteBeforeCursor()
            KeyEvent.KEYCODE_SPACE -> service.commitText(" ")
            KeyEvent.KEYCODE_ENTER -> service.performEnter()
        }
        updateCandidateBar()
    }

    /** Shows the decoding state: the composition (in the editor or the bar) and the candidates. */
    fun updateCandidateBar() {
        if (showHandwritingCandidates()) return updateAssistantEntry(false)
        val presentation = DecodingInfo.getCandidatePresentation()
        val composition = DecodingInfo.composition
        if (DecodingInfo.snapshot.rawComposition.isEmpty()) typedCases.clear()
        val target = PinyinDisplayPolicy.resolveTarget(
            AppPrefs.getInstance().input.pinyinDisplayMode.value,
            DecodingInfo.snapshot.schema,
            InputModeSwitcher.isChinese,
            presentation.isAssociate,
            isSensitiveEditor(),
            composition,
        )
        if (InputModeSwitcher.isChinese) {
            service.setComposingText(
                if (target == PinyinDisplayTarget.INPUT_FIELD) PinyinDisplayPolicy.editorComposition(composition) else ""
            )
        }
        mSkbCandidatesBarView.showComposition(
            typedCases.applyTo(composition),
            PinyinDisplayPolicy.showsCandidateBarComposition(target, composition, presentation.isAssociate)
        )
        val snapshot = withClipboardSuggestion(withCommonPhraseMatch(
            CandidateUiSnapshot.create(
                presentation.revision,
                presentation.composition,
                presentation.candidates,
                DecodingInfo.activeCandidate,
                presentation.isAssociate,
                presentation.associationSnapshot,
                presentation.isPending
            )
        ))
        mSkbCandidatesBarView.submit(snapshot)
        KeyboardManager.instance.refreshCandidatesView()
        updateAssistantEntry(snapshot.candidates.isEmpty() && composition.isEmpty())
    }

    // Expanded candidates
    /** The bar's arrow: expand opens the candidates grid in place of the keyboard, collapse closes it. */
    private fun onExpandControl(control: CandidateRightControl) {
        if (control == CandidateRightControl.EXPAND) KeyboardManager.instance.showCandidatesView()
        else KeyboardManager.instance.switchKeyboard()
    }

    // Handwriting
    private val handwritingBackend by lazy { configuredHandwritingBackend() }
    private var handwritingGeneration = 0L

    /** The handwriting keyboard came up: the recognizers get ready. */
    fun prepareHandwriting() {
        handwritingBackend.prepare()
    }

    /**
     * Each finished stroke: the whole ink goes to the backend, its candidates to the bar. A stroke
     * with no candidate session open begins one and drops any Rime composition.
     */
    fun recognizeHandwriting(strokes: List<List<InkPoint>>, padWidth: Int, padHeight: Int) {
        val generation = ++handwritingGeneration
        if (!HandwritingCandidateSession.snapshot.isActive && HandwritingCandidateSession.begin(generation)) {
            DecodingInfo.reset(BeginHandwritingCandidateSessionUpdateReference(this))
        }
        handwritingBackend.recognize(strokes, padWidth, padHeight, service.stableTextBeforeCursor()) { words ->
            post {
                HandwritingCandidateSession.publish(generation, words.map { CandidateListItem("", it) }.toTypedArray())
                updateCandidateBar()
            }
        }
    }

    /** The pad was cleared: its candidates go, and answers still on their way are dropped. */
    fun clearHandwriting() {
        HandwritingCandidateSession.cancel(++handwritingGeneration)
        updateCandidateBar()
    }

    private fun commitHandwriting(selection: CandidateUiSelection.Handwriting) {
        val text = HandwritingCandidateSession.consume(selection.candidate) ?: return
        service.commitText(text)
        (KeyboardManager.instance.currentContainer as? HandwritingContainer)?.clearInk()
        updateCandidateBar()
    }

    private fun showHandwritingCandidates(): Boolean {
        val handwriting = HandwritingCandidateSession.snapshot
            .takeIf { InputModeSwitcher.isChineseHandWriting() && it.isActive } ?: return false
        mSkbCandidatesBarView.showComposition("", false)
        mSkbCandidatesBarView.submit(CandidateUiSnapshot.createHandwriting(handwriting))
        return true
    }

    // Reply assistant
    internal val assistantPanel by lazy { AssistantPanelContainer(context, this) }

    /** The keyboard's way into the assistant, on the candidates bar while it has nothing to show. */
    internal val assistantEntry = ImageView(context).apply {
        id = View.generateViewId()
        setImageResource(R.drawable.ic_menu_assistant)
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        contentDescription = "回复助手"
        setOnClickListener { requestAssistantWorkflow() }
    }

    /** Reads the chat on screen, beside the assistant's entry: its icon and label. */
    private val communicationEntry = TextView(context).apply {
        id = View.generateViewId()
        setText(R.string.ime_communication_recognize)
        textSize = 13f
        gravity = Gravity.CENTER_VERTICAL
        setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_menu_recognition_panel, 0, 0, 0)
        setOnClickListener { startCommunicationRecognition() }
    }

    /** The instruction typed for the assistant, with the keyboard below it writing into it. */
    internal val assistantInstruction = EditText(context).apply {
        hint = "告诉我你的要求吧"
        textSize = 14f
        isSingleLine = true
    }
    internal val assistantInstructionSend = TextView(context).apply {
        text = "发送"
        gravity = Gravity.CENTER
        setOnClickListener { showAssistantTypingInstruction(assistantInstruction.text.toString(), true) }
    }
    private val assistantInstructionBar = LinearLayout(context).apply {
        id = View.generateViewId()
        orientation = LinearLayout.HORIZONTAL
        visibility = View.GONE
        setBackgroundColor(KeyboardUiColors.lightSurface)
        addView(TextView(context).apply {
            text = "返回"
            gravity = Gravity.CENTER
            setOnClickListener { ShowAssistantSuggestionsAgainReference(this@InputView)() }
        }, LinearLayout.LayoutParams(dp(52), LinearLayout.LayoutParams.MATCH_PARENT))
        addView(assistantInstruction, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        addView(assistantInstructionSend, LinearLayout.LayoutParams(dp(52), LinearLayout.LayoutParams.MATCH_PARENT))
    }
    private var assistantVoice: VoiceInputController? = null

    init {
        binding.root.addView(assistantEntry, LayoutParams(dp(44), LayoutParams.WRAP_CONTENT).apply {
            addRule(ALIGN_TOP, R.id.candidates_bar)
            addRule(ALIGN_BOTTOM, R.id.candidates_bar)
            addRule(ALIGN_PARENT_START)
        })
        binding.root.addView(communicationEntry, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            addRule(ALIGN_TOP, R.id.candidates_bar)
            addRule(ALIGN_BOTTOM, R.id.candidates_bar)
            addRule(END_OF, assistantEntry.id)
        })
        addView(assistantInstructionBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        (binding.root.layoutParams as LayoutParams).addRule(BELOW, assistantInstructionBar.id)
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /** The entries show while the bar has no composition or candidates. */
    private fun updateAssistantEntry(idle: Boolean) {
        assistantEntry.visibility = if (idle && service.assistantInstructionConnection == null) View.VISIBLE else View.GONE
        communicationEntry.visibility = assistantEntry.visibility
    }

    /** Asks the assistant for replies to the editor's text, in the panel that takes the keyboard's place. */
    fun requestAssistantWorkflow() {
        endAssistantInstruction()
        service.startAssistantGeneration()
    }

    internal fun showAssistantGenerating() {
        val expertName = ExpertSelectionStore(context).activeExpert()?.name
        assistantPanel.showGenerating(HelperVoiceCopy.status(expertName, "正在生成回复"))
        KeyboardManager.instance.showContainer(assistantPanel)
    }

    /** One more piece of the answer as it streams in. */
    fun showAssistantStreamingText(partial: String) {
        assistantPanel.appendStreamingText(partial)
    }

    fun showAssistantWorkflowSuggestions(suggestions: List<AssistantSuggestion>) {
        assistantPanel.showSuggestions(suggestions) { suggestion ->
            hideAssistantPanel()
            service.commitText(suggestion.text)
        }
        KeyboardManager.instance.showContainer(assistantPanel)
    }

    internal fun showAssistantError(message: String) {
        endAssistantInstruction()
        assistantPanel.showError(message)
        KeyboardManager.instance.showContainer(assistantPanel)
    }

    /** Back to the keyboard: a request still running is dropped. */
    fun hideAssistantPanel() {
        dropAssistantRequest()
        KeyboardManager.instance.switchKeyboard()
        updateCandidateBar()
    }

    /** The panel again with the last suggestions, after an instruction was begun and dropped. */
    fun showAssistantSuggestionsAgain() {
        assistantVoice?.cancel()
        endAssistantInstruction()
        showAssistantWorkflowSuggestions(service.assistantLastSuggestions)
    }

    /**
     * Shows the instruction line with [instruction] in it and the keyboard, which now types into it;
     * with [send] the instruction goes to the assistant at once to refine the suggestions.
     */
    fun showAssistantTypingInstruction(instruction: String = "", send: Boolean = false) {
        if (send) {
            endAssistantInstruction()
            if (instruction.isNotBlank()) service.startAssistantGeneration(instruction) else showAssistantSuggestionsAgain()
            return
        }
        if (service.assistantInstructionConnection == null) {
            service.finishComposing()
            DecodingInfo.reset(ResetCandidateWindowUpdateReference(this))
            service.assistantInstructionConnection = assistantInstruction.onCreateInputConnection(EditorInfo())
        }
        assistantInstruction.setText(instruction)
        assistantInstruction.setSelection(instruction.length)
        assistantInstruction.hint = HelperVoiceCopy.status(ExpertSelectionStore(context).activeExpert()?.name, "告诉我你的要求吧")
        assistantInstructionBar.visibility = View.VISIBLE
        updateAssistantEntry(false)
        KeyboardManager.instance.switchKeyboard()
    }

    /** Speaks the instruction: a second call ends the speech and sends what was heard. */
    fun startAssistantVoiceInstruction() {
        val voice = assistantVoice ?: VoiceInputController(
            endpointProvider = { DoubaoAsrWebSocketClient.endpointFromOrigin(BuildConfig.ASR_WS_ORIGIN) },
            textSink = object : VoiceTextSink {
                override fun commitFinal(text: String) {
                    showAssistantTypingInstruction(text, true)
                }
            },
        ).also { controller ->
            controller.listener = object : VoiceInputListener {
                override fun onVoiceStateChanged(state: VoiceInputState) = Unit
                override fun onVoiceTranscriptChanged(text: String) {
                    if (text.isNotEmpty()) assistantInstruction.setText(text)
                }
                override fun onVoiceInputError(error: VoiceInputError) {
                    assistantInstruction.hint = context.getString(R.string.ime_voice_service_error)
                }
            }
            assistantVoice = controller
        }
        if (voice.state == VoiceInputState.RECORDING || voice.state == VoiceInputState.CONNECTING) {
            voice.finishAndCommit()
            return
        }
        if (!service.isAssistantNetworkAllowed()) {
            showAssistantError(context.getString(R.string.standalone_network_disabled))
            return
        }
        showAssistantTypingInstruction()
        assistantInstruction.hint = HelperVoiceCopy.status(ExpertSelectionStore(context).activeExpert()?.name, "正在听你说")
        voice.openAndStart()
    }

    /** Results still to come are ignored, and the keyboard writes into the editor again. */
    private fun dropAssistantRequest() {
        service.assistantGenerationToken++
        assistantVoice?.cancel()
        endAssistantInstruction()
    }

    /** Gives the keyboard back to the editor. */
    private fun endAssistantInstruction() {
        if (service.assistantInstructionConnection == null) return
        service.finishComposing()
        DecodingInfo.reset(ResetCandidateWindowUpdateReference(this))
        service.assistantInstructionConnection = null
        assistantInstructionBar.visibility = View.GONE
    }

    // T9, number pad, clipboard suggestion and common phrases
    private var clipboardSuggestionTaken = 0L
    private var commonPhraseEditor: CommonPhraseEditorStrip? = null

    val isCommonPhraseEditorActive: Boolean
        get() = commonPhraseEditor != null

    /**
     * The engine types with the schema the keyboard management screen chose (T9 or full pinyin), or
     * English words on the English keyboard ([isEnglishWords]).
     */
    fun syncRimeSchema() {
        val schema = if (isEnglishWords()) "english" else AppPrefs.getInstance().internal.pinyinModeRime.value
        if ((InputModeSwitcher.isChinese || isEnglishWords()) && Launcher.instance.imeInitializationState == Launcher.ImeInitializationState.READY && Kernel.getCurrentRimeSchema() != schema) {
            Kernel.selectSchema(schema)
        }
    }

    /** 英文词库联想: English letters go to the engine's English schema, which offers the words they begin. */
    private fun isEnglishWords(): Boolean =
        !InputModeSwitcher.isChinese && AppPrefs.getInstance().input.abcSearchEnglishCell.value && !isSensitiveEditor()

    /** On the Chinese nine-key pad, keys 2-9 and the separator go to the engine. */
    private fun isT9PadKey(sKey: SoftKey): Boolean =
        InputModeSwitcher.isChinese && inputContainer?.softKeyboard?.layout == InputModeSwitcher.MASK_SKB_LAYOUT_T9_PINYIN &&
            (sKey.code in KeyEvent.KEYCODE_2..KeyEvent.KEYCODE_9 || sKey.code == SoftKey.KEYCODE_T9_SEPARATOR)

    private fun t9KeyCode(sKey: SoftKey): Int =
        if (sKey.code == SoftKey.KEYCODE_T9_SEPARATOR) KeyEvent.KEYCODE_APOSTROPHE else sKey.code

    /** With nothing composed, the latest copy (while it is recent) is offered in the bar. */
    private fun withClipboardSuggestion(snapshot: CandidateUiSnapshot): CandidateUiSnapshot {
        mSkbCandidatesBarView.adapter.clipboardPreview = null
        if (snapshot.candidates.isNotEmpty() || snapshot.composition.isNotEmpty() || isSensitiveEditor()) return snapshot
        if (!AppPrefs.getInstance().clipboard.clipboardSuggestion.value) return snapshot
        ClipboardHelper.refreshCurrentClip()
        val internal = AppPrefs.getInstance().internal
        val copiedAt = internal.clipboardUpdateTime.value
        val text = internal.clipboardUpdateContent.value
        if (text.isBlank() || copiedAt == clipboardSuggestionTaken ||
            !ClipboardSuggestionPolicy.isPending(copiedAt, System.currentTimeMillis(), CLIPBOARD_SUGGESTION_TIMEOUT_MS)
        ) return snapshot
        mSkbCandidatesBarView.adapter.clipboardPreview = text
        val item = CandidateUiItem(CLIPBOARD_SUGGESTION_ID, 0, CLIPBOARD_COMMENT, text, CandidateUiSelection.Normal(0))
        return snapshot.copy(candidates = listOf(item), activeIndex = -1)
    }

    /**
     * A saved phrase that begins with the typed code, or with the first candidate's first three
     * characters, is offered before the candidates.
     */
    private fun withCommonPhraseMatch(snapshot: CandidateUiSnapshot): CandidateUiSnapshot {
        if (snapshot.isAssociate || snapshot.candidates.isEmpty() || isCommonPhraseEditorActive) return snapshot
        val code = CommonPhraseQuickMatchPolicy.quickCodePrefix(DecodingInfo.snapshot.rawComposition)
        val prefix = CommonPhraseQuickMatchPolicy.contentPrefix(snapshot.candidates.first().text)
        if (code == null && prefix == null) return snapshot
        val phrase = DataBaseKT.instance.phraseDao().getAll().firstOrNull { phrase ->
            (code != null && phrase.content.lowercase().startsWith(code)) || (prefix != null && phrase.content.startsWith(prefix))
        }?.content ?: return snapshot
        if (snapshot.candidates.any { it.text == phrase }) return snapshot
        val item = CandidateUiItem(COMMON_PHRASE_ID, 0, "", phrase, CandidateUiSelection.Normal(0))
        return snapshot.copy(candidates = listOf(item) + snapshot.candidates, activeIndex = snapshot.activeIndex + 1)
    }

    private fun commitOfferedCandidate(candidate: CandidateUiItem): Boolean {
        if (candidate.stableId == COMMON_PHRASE_ID) {
            DecodingInfo.reset(ResetCandidateWindowUpdateReference(this))
            service.commitText(candidate.text)
            return true
        }
        if (candidate.stableId != CLIPBOARD_SUGGESTION_ID) return false
        clipboardSuggestionTaken = AppPrefs.getInstance().internal.clipboardUpdateTime.value
        service.commitText(candidate.text)
        updateCandidateBar()
        return true
    }

    /** The common phrase list in place of the keyboard (from the menu's phrase entry). */
    fun showCommonPhrases() {
        KeyboardManager.instance.showContainer(CommonPhraseContainer(context, this))
    }

    /** A new phrase is typed on the keyboard into the strip above it; Enter saves it. */
    fun openCommonPhraseEditor() {
        if (commonPhraseEditor == null) {
            commonPhraseEditor = CommonPhraseEditorStrip(context, CloseCommonPhraseEditorReference(this)).also { strip ->
                addView(strip, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { addRule(ALIGN_PARENT_TOP) })
                binding.root.layoutParams = (binding.root.layoutParams as LayoutParams).apply { addRule(BELOW, strip.id) }
            }
        }
        KeyboardManager.instance.switchKeyboard()
    }

    fun closeCommonPhraseEditor() {
        val strip = commonPhraseEditor ?: return
        commonPhraseEditor = null
        DecodingInfo.reset(ResetCandidateWindowUpdateReference(this))
        removeView(strip)
        binding.root.layoutParams = (binding.root.layoutParams as LayoutParams).apply { addRule(BELOW, assistantInstructionBar.id) }
        showCommonPhrases()
    }

    /** Enter in the phrase editor confirms the composition, or (nothing composed) saves the phrase. */
    private fun onCommonPhraseEnter() {
        when (CommonPhraseActionPolicy.resolve(isCommonPhraseEditorActive, DecodingInfo.isFinish)) {
            CommonPhraseActionPolicy.Action.CONFIRM_COMPOSITION ->
                DecodingInfo.enterOrCommit(ProcessFunctionKeyThirdUpdateReference(this))
            CommonPhraseActionPolicy.Action.COMPLETE_PHRASE -> {
                val content = commonPhraseEditor?.text?.trim().orEmpty()
                if (content.isNotEmpty()) DataBaseKT.instance.phraseDao().insert(Phrase(content = content))
                closeCommonPhraseEditor()
            }
            null -> Unit
        }
    }

    /** Text the keyboard commits goes into the phrase editor while it is open. */
    internal fun commitToCommonPhraseEditor(text: String): Boolean =
        commonPhraseEditor?.let { it.append(text); true } ?: false

    internal fun showCommonPhraseComposition(composition: String): Boolean =
        commonPhraseEditor?.let { it.composition = composition; true } ?: false

    internal fun deleteInCommonPhraseEditor(): Boolean =
        commonPhraseEditor?.let { it.deleteLast(); true } ?: false

    private companion object {
        const val CLIPBOARD_SUGGESTION_ID = "clipboard"
        const val COMMON_PHRASE_ID = "common_phrase"
        const val CLIPBOARD_COMMENT = "📋"
        const val CLIPBOARD_SUGGESTION_TIMEOUT_MS = 60_000L
    }

    // Voice input
    private val spaceVoiceGesture = SpaceVoiceGestureTracker(this)

    fun cancelVoiceInputFromPanel() = service.voiceInput.cancel()

    fun onVoiceMicrophoneClicked() = service.voiceInput.onMicrophoneClicked()

    /** A long press on space turns the rest of that touch into the voice gesture. */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean =
        spaceVoiceGesture.onTouchEvent(ev) || super.dispatchTouchEvent(ev)
    // Chat screen reading
    private var communicationRecognition: CommunicationRecognitionFlow? = null

    /**
     * Reads the chat on screen (the assist screenshot) and shows it in place of the keyboard; without
     * an editor, or with the program's assistant not chosen, unsupported, not ready or already
     * capturing, says so instead.
     */
    fun startCommunicationRecognition() {
        val assistant = ComponentName(context, YouzanVoiceInteractionService::class.java)
        val refusal = when {
            service.currentInputConnection == null || editorInfo == null -> R.string.ime_communication_editor_required
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                context.getSystemService(RoleManager::class.java)?.isRoleAvailable(RoleManager.ROLE_ASSISTANT) != true ->
                R.string.ime_communication_assistant_unsupported
            !VoiceInteractionService.isActiveService(context, assistant) -> R.string.ime_communication_assistant_required
            !CommunicationCaptureRuntime.isServiceReady() -> R.string.ime_communication_assistant_not_ready
            CommunicationCaptureRuntime.hasPendingRequest() -> R.string.ime_communication_capturing
            else -> null
        }
        if (refusal != null) return Toast.makeText(context, refusal, Toast.LENGTH_SHORT).show()
        communicationRecognition?.stop()
        communicationRecognition = CommunicationRecognitionFlow(this).also {
            // The assistant answers the chat read from the screen until the panel is closed.
            it.onRecognized = { model -> service.assistantRecognitionModel = model }
            it.start(editorInfo?.packageName.orEmpty())
        }
    }

    /** Closes the chat panel and brings the keyboard back. */
    fun exitCommunicationRecognition() {
        communicationRecognition?.stop()
        communicationRecognition = null
        service.assistantRecognitionModel = RecognitionPanelModel()
        KeyboardManager.instance.switchKeyboard()
    }

    // Keyboard height
    private var keyboardHeightShadow: View? = null

    /** The ratio of the keyboard's height the screen's orientation uses. */
    private val keyboardHeightRatio
        get() = AppPrefs.getInstance().keyboardSetting.let {
            if (EnvironmentSingleton.instance.isLandscape) it.keyboardHeightRatioLandscape else it.keyboardHeightRatio
        }

    /**
     * The overlay over the keyboard (the menu's height entry): dragging its top handle stores the
     * height ratio and resizes the keyboard as it moves; 重置 goes back to the default, 确定 closes it.
     */
    fun showKeyboardHeightAdjustment() {
        KeyboardManager.instance.switchKeyboard()
        if (keyboardHeightShadow != null) return
        val shadow = LayoutInflater.from(context).inflate(R.layout.layout_ime_keyboard_height_shadow, binding.root, false)
        var lastY = 0f
        ViewCompat.requireViewById<View>(shadow, R.id.iv_keyboard_height_Top).setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_MOVE) {
                val environment = EnvironmentSingleton.instance
                keyboardHeightRatio.value = KeyboardHeightAdjustmentPolicy.ratioAfterDrag(
                    keyboardHeightRatio.value, event.rawY - lastY, environment.skbHeight, environment.isLandscape,
                )
                applyKeyboardHeight()
            }
            lastY = event.rawY
            true
        }
        ViewCompat.requireViewById<View>(shadow, R.id.ll_keyboard_height_reset).setOnClickListener {
            keyboardHeightRatio.value = keyboardHeightRatio.defaultValue
            applyKeyboardHeight()
        }
        ViewCompat.requireViewById<View>(shadow, R.id.ll_keyboard_height_sure).setOnClickListener {
            binding.root.removeView(shadow)
            keyboardHeightShadow = null
        }
        keyboardHeightShadow = shadow
        binding.root.addView(shadow)
        applyKeyboardHeight()
    }

    /** The keyboard is built again at the stored ratio, and the overlay covers it and the candidates bar. */
    private fun applyKeyboardHeight() {
        val environment = EnvironmentSingleton.instance
        environment.initData()
        KeyboardManager.instance.clearKeyboard()
        KeyboardManager.instance.switchKeyboard()
        val heights = KeyboardHeightAdjustmentLayoutPolicy.resolve(environment.skbHeight, mSkbCandidatesBarView.height, 0, 0)
        keyboardHeightShadow?.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, heights.inputContainerHeight).apply {
            addRule(ALIGN_TOP, R.id.candidates_bar)
        }
    }
}
