package com.valmetia.imemodule.keyboard

import android.view.View
import com.valmetia.imemodule.R
import com.valmetia.imemodule.assistant.AssistantPanelState
import com.valmetia.imemodule.assistant.StreamingSuggestions
import com.valmetia.imemodule.communication.ui.RecognitionPanelModel
import com.valmetia.imemodule.expert.CommunicationExpert
import com.valmetia.imemodule.expert.CommunicationExpertRepository
import com.valmetia.imemodule.expert.CustomExpertRecord
import com.valmetia.imemodule.expert.CustomExpertStore
import com.valmetia.imemodule.expert.ExpertSelectionStore
import com.valmetia.imemodule.keyboard.container.AssistantPanelContainer
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.ui.main.CustomerAnalysisStore
import com.valmetia.start.ImeHost
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The reply assistant as the keyboard drives it: the entry on the idle candidates bar asks the
 * language-model stand-in (stubs/server AssistantStandIn.kt) about the editor's text.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AssistantOnKeyboardTest {
    private lateinit var host: ImeHost
    private lateinit var expert: CommunicationExpert

    private val panel: AssistantPanelContainer get() = host.inputView.assistantPanel

    @Before
    fun start() {
        // The expert chosen in ExpertSelectionStore, a custom one the user wrote.
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        val id = "custom_" + UUID.randomUUID()
        CustomExpertStore(context).add(CustomExpertRecord(id, "小助手", "耐心的店员", "说话温和，先回应情绪", createdAt = 1L))
        CommunicationExpertRepository.reloadCustom(context)
        ExpertSelectionStore(context).saveSelected(listOf(id))
        expert = ExpertSelectionStore(context).activeExpert()!!
        host = ImeHost()
    }

    @After
    fun stop() {
        host.close()
    }

    private fun askAbout(message: String) {
        host.editText.setText(message)
        host.editText.setSelection(message.length)
        host.idle()
        host.tapView(host.inputView.assistantEntry)
    }

    /** The panel's texts below its four actions: the status line, then the suggestions. */
    private fun belowActions() = host.textsOf(panel).drop(4)

    private fun suggestions() = belowActions().drop(1)

    @Test
    fun askingStreamsIntoThePanelEndsInSuggestionsAndTheTappedOneIsCommitted() {
        val serverLog = java.io.File(java.io.File(System.getProperty("javax.net.ssl.trustStore")!!).parentFile, "server.log")
        val logStart = serverLog.readText().length
        askAbout("这件外套有没有大一码的？")
        assertSame(panel, KeyboardManager.instance.currentContainer)
        host.idleUntil { panel.state == AssistantPanelState.SHOWING }

        val shown = suggestions()
        assertEquals(3, shown.size)
        assertTrue(shown.all { it.contains(expert.id) && it.contains("这件外套有没有大一码的？") })
        // The answer reached the panel piece by piece before the finished suggestions replaced it.
        assertEquals(shown, StreamingSuggestions.parse(panel.streamedText).map { it.text })
        // The request carried the persona saved with the chosen custom expert.
        assertTrue(serverLog.readText().drop(logStart).contains("custom persona: ${expert.personaPrompt}\n"))

        host.tapLabel(shown[1])
        assertTrue(host.text, host.text.startsWith("这件外套有没有大一码的？") && host.text.endsWith(shown[1]))
        assertNotNull(host.inputView.inputContainer)
    }

    @Test
    fun typedInstructionGoesIntoTheInstructionLineAndRefinesTheSuggestions() {
        askAbout("什么时候发货？")
        host.idleUntil { panel.state == AssistantPanelState.SHOWING }
        host.tapLabel("打字说要求")

        host.type("zhengshi")
        host.tapCandidate("正式")
        assertEquals("正式", host.inputView.assistantInstruction.text.toString())
        assertEquals("什么时候发货？", host.text)

        host.tapView(host.inputView.assistantInstructionSend)
        host.idleUntil { panel.state == AssistantPanelState.SHOWING }
        assertEquals(3, suggestions().size)
        assertTrue(suggestions().toString(), suggestions().all { it.contains("什么时候发货？") && it.contains("按“正式”调整") })
    }

    @Test
    fun hidingThePanelReturnsToTheKeyboard() {
        askAbout("在吗")
        host.idleUntil { panel.state == AssistantPanelState.SHOWING }
        host.tapLabel("返回键盘")

        assertNotNull(host.inputView.inputContainer)
        assertEquals(View.VISIBLE, host.inputView.assistantEntry.visibility)
        host.type("nihao")
        host.tapCandidate("你好")
        assertEquals("在吗你好", host.text)
    }

    @Test
    fun profileInTheReplyIsSavedForTheChatsCustomer() {
        host.service.assistantRecognitionModel = RecognitionPanelModel(peerName = "王女士", userId = "user-7")
        askAbout("能便宜点吗？")
        host.idleUntil { panel.state == AssistantPanelState.SHOWING }
        val store = CustomerAnalysisStore(host.activity)
        host.idleUntil { store.read("user-7", "王女士") != null }
        assertTrue(store.read("user-7", "王女士")!!.contains("能便宜点吗？"))
    }

    @Test
    fun serviceFailureShowsTheClientsError() {
        askAbout("[stub:fail] 在吗")
        host.idleUntil { panel.state == AssistantPanelState.ERROR }
        assertEquals(
            listOf("生成助手回复失败：Dify 工作流调用失败：stand-in model refused the query（dify_request_failed）"),
            belowActions()
        )
    }

    @Test
    fun standaloneModeAsksNothingOfTheNetwork() {
        AppPrefs.getInstance().standalone.enabled.setValue(true)
        try {
            val generation = host.service.assistantGenerationToken
            askAbout("在吗")
            assertEquals(AssistantPanelState.ERROR, panel.state)
            assertEquals(host.activity.getString(R.string.standalone_network_disabled), belowActions().first())
            // No request was begun, so nothing was sent.
            assertEquals(generation, host.service.assistantGenerationToken)
        } finally {
            AppPrefs.getInstance().standalone.enabled.setValue(false)
        }
    }
}
