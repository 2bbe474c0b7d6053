package com.valmetia.imemodule.voice

import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.valmetia.imemodule.BuildConfig
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.prefs.behavior.VoicePunctuationMode
import com.valmetia.imemodule.ui.fragment.VoiceDictionaryFragment
import com.valmetia.imemodule.voice.dictionary.VoiceAsrDictionaryContext
import com.valmetia.imemodule.voice.dictionary.VoiceCorrectionPairStore
import com.valmetia.imemodule.voice.dictionary.VoiceDictionaryStore
import com.valmetia.imemodule.voice.dictionary.VoiceTextCleanupEngine
import com.valmetia.imemodule.voice.learning.VoiceAccuracyMetricsStore
import com.valmetia.imemodule.voice.learning.VoiceImeEditTracker
import com.valmetia.imemodule.voice.learning.VoicePostEditRuntime
import com.valmetia.imemodule.voice.model.VoiceInputError
import com.valmetia.imemodule.voice.model.VoiceInputState
import com.valmetia.imemodule.voice.network.DifyTextOptimizer
import com.valmetia.imemodule.voice.network.DoubaoAsrWebSocketClient
import com.valmetia.start.WavMicrophone
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Voice input as the keyboard drives it: VoiceInputController records from the host's microphone
 * (the espeak-ng WAV), streams to the ASR stand-in, which answers with the text written to
 * asr-text.txt, and delivers the cleaned text, punctuated by the voice settings, to its sink.
 */
@RunWith(RobolectricTestRunner::class)
class VoiceInputTest {
    private val context = RuntimeEnvironment.getApplication()
    private val serverDirectory = File(System.getProperty("javax.net.ssl.trustStore")).absoluteFile.parentFile
    private val voicePrefs = AppPrefs.getInstance().voice
    private val dictionaryStore = VoiceDictionaryStore(context)
    private val correctionPairStore = VoiceCorrectionPairStore(context)
    private val delivered = mutableListOf<String>()
    private val transcripts = mutableListOf<String>()
    private val errors = mutableListOf<VoiceInputError>()
    private val controller = VoiceInputController(
        endpointProvider = { DoubaoAsrWebSocketClient.endpointFromOrigin(BuildConfig.ASR_WS_ORIGIN) },
        textSink = object : VoiceTextSink {
            override fun commitFinal(text: String) {
                delivered += VoicePunctuationPolicy.apply(text, voicePrefs.punctuationMode.getValue(), voicePrefs.removeTrailingPeriod.getValue())
            }
        },
        textOptimizer = DifyTextOptimizer({ DifyTextOptimizer.endpointFromOrigin(BuildConfig.DIFY_HTTP_ORIGIN) }),
        textCleanupEngine = VoiceTextCleanupEngine(dictionaryStore::recentWords, voicePrefs.smartTextPolish::getValue, correctionPairStore::entries),
        sessionOptionsProvider = VoiceAsrDictionaryContext(context)::sessionOptions,
    ).apply {
        listener = object : VoiceInputListener {
            override fun onVoiceStateChanged(state: VoiceInputState) = Unit
            override fun onVoiceTranscriptChanged(text: String) { transcripts += text }
            override fun onVoiceInputError(error: VoiceInputError) { errors += error }
        }
    }

    @Before
    fun microphone() = WavMicrophone.install()

    @After
    fun destroy() = controller.destroy()

    private fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Speaks the WAV with the stand-in hearing [heard], then finishes; returns what was delivered. */
    private fun record(heard: String): List<String> {
        File(serverDirectory, "asr-text.txt").writeText(heard)
        WavMicrophone.install()
        controller.openAndStart()
        waitFor { controller.state == VoiceInputState.RECORDING && WavMicrophone.played }
        controller.finishAndCommit()
        waitFor { controller.state == VoiceInputState.HIDDEN }
        assertEquals(emptyList<VoiceInputError>(), errors)
        return delivered.toList().also { delivered.clear() }
    }

    @Test
    fun recordingDeliversTheStandInsTextWithTheDictionarySpelling() {
        dictionaryStore.add("赞宝")
        assertEquals(listOf("我在用赞宝输入法"), record("我在用赞包输入法。"))
    }

    @Test
    fun cancelDeliversNothing() {
        File(serverDirectory, "asr-text.txt").writeText("明天去成都出差")
        controller.openAndStart()
        waitFor { transcripts.any { it.isNotEmpty() } }
        controller.cancel()
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(VoiceInputState.HIDDEN, controller.state)
        assertEquals(emptyList<String>(), delivered)
    }

    @Test
    fun punctuationSettingChangesTheDeliveredPunctuation() {
        voicePrefs.punctuationMode.setValue(VoicePunctuationMode.Space)
        assertEquals(listOf("好的 明天见"), record("好的，明天见。"))
    }

    @Test
    fun wordAddedOnTheDictionaryScreenIsSentAsHotword() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, VoiceDictionaryFragment()).commitNow()
        val root = activity.findViewById<android.view.View>(android.R.id.content)!!
        fun views(view: android.view.View): List<android.view.View> =
            listOf(view) + ((view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
        views(root).filterIsInstance<EditText>().single().setText("赞宝")
        views(root).filterIsInstance<TextView>().single { it !is EditText && it.text == "添加" }.performClick()

        record("你好")
        val request = Json.parseToJsonElement(File(serverDirectory, "asr-sessions.jsonl").readLines().last()).jsonObject
        val context = request.getValue("request").jsonObject.getValue("corpus").jsonObject.getValue("context").jsonPrimitive.content
        val hotwords = Json.parseToJsonElement(context).jsonObject.getValue("hotwords").jsonArray.map { it.jsonObject.getValue("word").jsonPrimitive.content }
        assertEquals("赞宝", hotwords.first())
    }

    @Test
    fun correctionLearnedFromAnEditIsAppliedByTheNextCleanup() {
        val hypothesis = record("请看这个实力").single()
        // The user selects 实力 in the inserted text and types 事例 over it, as the keyboard reports.
        val editorKey = "editor"
        val tracker = VoiceImeEditTracker()
        val runtime = VoicePostEditRuntime(dictionaryStore, correctionPairStore, VoiceAccuracyMetricsStore(context), voicePrefs.autoLearnCorrections::getValue)
        tracker.start(editorKey, hypothesis, voiceStart = 0)
        runtime.start(hypothesis, leftContext = "", rightContext = "", editorKey = editorKey)
        tracker.onSelectionChanged(editorKey, 4, 6)
        assertTrue(runtime.observeImeOwnedEdit(editorKey, tracker.onCommitText(editorKey, "事例")!!))
        runtime.finalize("voice_start")

        assertEquals(listOf("请看这个事例"), record("请看这个实力"))
    }
}
