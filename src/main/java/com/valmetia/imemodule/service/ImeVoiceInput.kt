package com.valmetia.imemodule.service

import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.inputmethod.ExtractedTextRequest
import android.widget.Toast
import com.valmetia.imemodule.BuildConfig
import com.valmetia.imemodule.R
import com.valmetia.imemodule.keyboard.KeyboardManager
import com.valmetia.imemodule.keyboard.container.VoiceRecordingContainer
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.voice.VoiceImmediateSendPolicy
import com.valmetia.imemodule.voice.VoiceInputController
import com.valmetia.imemodule.voice.VoiceInputListener
import com.valmetia.imemodule.voice.VoicePunctuationPolicy
import com.valmetia.imemodule.voice.VoiceTextSink
import com.valmetia.imemodule.voice.dictionary.VoiceAsrDictionaryContext
import com.valmetia.imemodule.voice.dictionary.VoiceCorrectionPairStore
import com.valmetia.imemodule.voice.dictionary.VoiceDictionaryStore
import com.valmetia.imemodule.voice.dictionary.VoiceTextCleanupEngine
import com.valmetia.imemodule.voice.learning.VoiceAccuracyMetricsStore
import com.valmetia.imemodule.voice.learning.VoiceImeEditTracker
import com.valmetia.imemodule.voice.learning.VoiceLearningEditorPolicy
import com.valmetia.imemodule.voice.learning.VoicePostEditRuntime
import com.valmetia.imemodule.voice.model.VoiceInputError
import com.valmetia.imemodule.voice.model.VoiceInputState
import com.valmetia.imemodule.voice.network.DifyTextOptimizer
import com.valmetia.imemodule.voice.network.DoubaoAsrWebSocketClient
import com.valmetia.inputmethod.association.AssociationCommitOrigin

/**
 * 语音输入：键盘上的录音面板与 [VoiceInputController] 之间的连接。识别结果经清理（词典、纠错对）
 * 并按标点设置处理后写入编辑框；之后在键盘上对这段文字的修改交给学习（[VoicePostEditRuntime]），
 * 学到的纠错对在下一次录音前存下，由下一次清理使用。
 */
internal class ImeVoiceInput(private val service: ImeService) : VoiceTextSink, VoiceInputListener {
    private val prefs = AppPrefs.getInstance().voice
    private val mainHandler = Handler(Looper.getMainLooper())
    private val dictionaryStore = VoiceDictionaryStore(service)
    private val correctionPairStore = VoiceCorrectionPairStore(service)
    private val editTracker = VoiceImeEditTracker()
    private val postEditRuntime = VoicePostEditRuntime(
        dictionaryStore, correctionPairStore, VoiceAccuracyMetricsStore(service), prefs.autoLearnCorrections::getValue
    )
    private val controller = VoiceInputController(
        endpointProvider = { DoubaoAsrWebSocketClient.endpointFromOrigin(BuildConfig.ASR_WS_ORIGIN) },
        textSink = this,
        textOptimizer = DifyTextOptimizer({ DifyTextOptimizer.endpointFromOrigin(BuildConfig.DIFY_HTTP_ORIGIN) }),
        textCleanupEngine = VoiceTextCleanupEngine(dictionaryStore::recentWords, prefs.smartTextPolish::getValue, correctionPairStore::entries),
        sessionOptionsProvider = VoiceAsrDictionaryContext(service)::sessionOptions,
    ).also { it.listener = this }
    private var panel: VoiceRecordingContainer? = null
    private var transcript = ""

    val state: VoiceInputState get() = controller.state

    /** Long press on space is on in the voice settings. */
    val isSpaceLongPressEnabled: Boolean get() = prefs.voiceInputEnabled.getValue()

    /** The editor is one whose send the voice menu may press right after the text. */
    val isImmediateSendSupported: Boolean
        get() = service.currentInputEditorInfo.let {
            VoiceImmediateSendPolicy.isSupported(it?.packageName, it?.hintText, it?.imeOptions ?: 0)
        }

    /** Opens the recording panel and starts recording; what was learned from the last text is stored first. */
    fun openAndStart() {
        service.mInputView.resetToIdleState()
        service.finishComposing()
        postEditRuntime.finalize("voice_start")
        editTracker.clear()
        controller.openAndStart()
    }

    fun onMicrophoneClicked() = controller.onMicrophoneClicked()

    fun cancel() = controller.cancel()

    fun finishAndCommit(sendImmediately: Boolean) = controller.finishAndCommit(sendImmediately)

    fun onEditorAction() = controller.onEditorAction()

    override fun commitFinal(text: String) {
        val output = VoicePunctuationPolicy.apply(text, prefs.punctuationMode.getValue(), prefs.removeTrailingPeriod.getValue())
        if (output.isEmpty()) return
        service.commitText(output, AssociationCommitOrigin.VOICE)
        startLearning(output)
    }

    override fun sendCommittedText() {
        mainHandler.postDelayed({ service.sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER) }, VOICE_IMMEDIATE_SEND_SETTLE_MS)
    }

    /** The inserted text ends at the cursor: its edits from now on are followed. */
    private fun startLearning(output: String) {
        val ic = service.currentInputConnection ?: return
        val info = service.currentInputEditorInfo ?: return
        val cursor = ic.getExtractedText(ExtractedTextRequest(), 0)?.let { it.startOffset + it.selectionEnd } ?: return
        val before = ic.getTextBeforeCursor(CONTEXT_LENGTH + output.length, 0)?.toString().orEmpty()
        if (!before.endsWith(output) || !VoiceLearningEditorPolicy.isEligible(info.inputType, info.imeOptions, cursor, cursor)) return
        val editorKey = service.editorId()
        editTracker.start(editorKey, output, cursor - output.length)
        postEditRuntime.start(
            output, before.dropLast(output.length), ic.getTextAfterCursor(CONTEXT_LENGTH, 0)?.toString().orEmpty(), editorKey
        )
    }

    fun onSelectionChanged(start: Int, end: Int) = editTracker.onSelectionChanged(service.editorId(), start, end)

    fun onSetComposingText(text: String) {
        editTracker.onSetComposingText(service.editorId(), text)
    }

    fun onCommitText(text: String) {
        editTracker.onCommitText(service.editorId(), text)?.let(::observeEdit)
    }

    fun onDeleteBeforeCursor(length: Int) {
        editTracker.onDeleteBeforeCursor(service.editorId(), length)?.let(::observeEdit)
    }

    private fun observeEdit(editedVoiceText: String) {
        postEditRuntime.observeImeOwnedEdit(service.editorId(), editedVoiceText)
    }

    fun onFinishInput() {
        controller.cancel()
        postEditRuntime.finalize("finish_input")
        editTracker.clear()
    }

    fun destroy() = controller.destroy()

    override fun onVoiceStateChanged(state: VoiceInputState) {
        val keyboards = KeyboardManager.instance
        if (state == VoiceInputState.HIDDEN) {
            transcript = ""
            if (panel != null && keyboards.currentContainer === panel) keyboards.switchKeyboard()
            return
        }
        val inputView = service.mInputView
        val shown = panel?.takeIf { it.inputView === inputView }
            ?: VoiceRecordingContainer(inputView.context, inputView).also { panel = it }
        if (keyboards.currentContainer !== shown) keyboards.showContainer(shown)
        shown.render(state, transcript)
    }

    override fun onVoiceTranscriptChanged(text: String) {
        transcript = text
        if (controller.state != VoiceInputState.HIDDEN) panel?.render(controller.state, text)
    }

    override fun onVoiceInputError(error: VoiceInputError) {
        val message = when (error) {
            VoiceInputError.ENDPOINT_NOT_CONFIGURED -> R.string.ime_voice_endpoint_missing
            VoiceInputError.MICROPHONE_UNAVAILABLE -> R.string.ime_voice_microphone_unavailable
            VoiceInputError.NETWORK_ERROR -> R.string.ime_voice_network_error
            VoiceInputError.ASR_SERVICE_ERROR -> R.string.ime_voice_service_error
            VoiceInputError.NO_SPEECH -> R.string.ime_voice_no_speech
        }
        Toast.makeText(service, message, Toast.LENGTH_SHORT).show()
    }

    companion object {
        private const val CONTEXT_LENGTH = 64
    }
}
