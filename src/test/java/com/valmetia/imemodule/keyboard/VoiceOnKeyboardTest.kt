package com.valmetia.imemodule.keyboard

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.valmetia.imemodule.keyboard.container.VoiceRecordingContainer
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.prefs.behavior.VoicePunctuationMode
import com.valmetia.imemodule.ui.fragment.VoiceDictionaryFragment
import com.valmetia.imemodule.ui.views
import com.valmetia.imemodule.voice.dictionary.VoiceDictionaryStore
import com.valmetia.imemodule.voice.model.VoiceInputState
import com.valmetia.start.ImeHost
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
import org.robolectric.annotation.Config

/**
 * Voice input on the keyboard: a long press on space opens the recording panel and records from
 * the host's microphone (the espeak-ng WAV); the ASR stand-in answers with the text written to
 * asr-text.txt, and the service inserts it, cleaned and punctuated by the voice settings.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class VoiceOnKeyboardTest {
    private val serverDirectory = File(System.getProperty("javax.net.ssl.trustStore")).absoluteFile.parentFile
    private lateinit var host: ImeHost

    @Before
    fun start() {
        host = ImeHost()
    }

    @After
    fun stop() = host.close()

    @Test
    fun recordingInsertsTheStandInsTextWithTheDictionarySpelling() {
        VoiceDictionaryStore(RuntimeEnvironment.getApplication()).add("赞宝")
        host.speak("我在用赞包输入法。")
        assertEquals("我在用赞宝输入法", host.text)
        assertTrue(host.inputView.inputContainer != null)
    }

    @Test
    fun slidingUpToTheLeftCancelsAndInsertsNothing() {
        val finger = host.holdSpaceAndSpeak("明天去成都出差")
        assertTrue(KeyboardManager.instance.currentContainer is VoiceRecordingContainer)
        finger.moveTo(10f, finger.y - 400f)
        finger.lift()
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(VoiceInputState.HIDDEN, host.service.voiceInput.state)
        assertEquals("", host.text)
        assertTrue(host.inputView.inputContainer != null)
    }

    @Test
    fun punctuationSettingChangesTheInsertedPunctuation() {
        AppPrefs.getInstance().voice.punctuationMode.setValue(VoicePunctuationMode.Space)
        host.speak("好的，明天见。")
        assertEquals("好的 明天见", host.text)
    }

    @Test
    fun wordAddedOnTheDictionaryScreenIsSentAsHotword() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, VoiceDictionaryFragment()).commitNow()
        val screen = views(activity.findViewById<View>(android.R.id.content)!!)
        screen.filterIsInstance<EditText>().single().setText("赞宝")
        screen.filterIsInstance<TextView>().single { it !is EditText && it.text == "添加" }.performClick()

        host.speak("你好")
        val request = Json.parseToJsonElement(File(serverDirectory, "asr-sessions.jsonl").readLines().last()).jsonObject
        val context = request.getValue("request").jsonObject.getValue("corpus").jsonObject.getValue("context").jsonPrimitive.content
        val hotwords = Json.parseToJsonElement(context).jsonObject.getValue("hotwords").jsonArray.map { it.jsonObject.getValue("word").jsonPrimitive.content }
        assertEquals("赞宝", hotwords.first())
    }

    @Test
    fun editingAnInsertedWordTeachesACorrectionTheNextRecordingApplies() {
        host.speak("请看这个实力")
        assertEquals("请看这个实力", host.text)
        host.select(4, 6)
        host.type("shili")
        host.tapCandidate("事例")
        assertEquals("请看这个事例", host.text)

        host.speak("请看这个实力")
        assertEquals("请看这个事例请看这个事例", host.text)
    }
}
