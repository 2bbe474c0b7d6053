package com.valmetia.imemodule.keyboard

import android.os.Looper
import com.valmetia.imemodule.assistant.AssistantPanelState
import com.valmetia.imemodule.assistant.ImageUnderstandingMode
import com.valmetia.imemodule.assistant.ImageUnderstandingSettings
import com.valmetia.imemodule.expert.CommunicationExpertRepository
import com.valmetia.imemodule.expert.ExpertSelectionStore
import com.valmetia.imemodule.communication.storage.ConversationHistoryStore
import com.valmetia.imemodule.keyboard.container.RecognitionResultContainer
import com.valmetia.start.AssistSystem
import com.valmetia.start.ImeHost
import com.valmetia.start.signIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVoiceInteractionService

/**
 * Reading the chat on screen from the keyboard's entry, signed in: the keyboard asks the assistant
 * for the screenshot, the system hands the session a PNG the build drew (tools/make_chat_screens.py),
 * and the panel shows what the OCR stand-in (tesseract) and the program's parser made of it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ChatScreenKeyboardTest {
    private lateinit var host: ImeHost
    private lateinit var assist: AssistSystem

    @Before
    fun setUp() {
        host = ImeHost()
        assist = AssistSystem()
        signIn("13800000000", "测试用户")
        // These tests read the chat through OCR, as the settings screen's mode 1 chooses.
        ImageUnderstandingSettings(RuntimeEnvironment.getApplication()).mode = ImageUnderstandingMode.VOLC_OCR
    }

    @After
    fun tearDown() = host.close()

    @Test
    fun panelShowsThePeerAndBothSidesMessages() {
        val texts = readScreen("chat1.png")
        assertTrue(texts.toString(), "李明" in texts)
        assertTrue(texts.toString(), "对方：你好，请问这款羊毛大衣还有货吗" in texts)
        assertTrue(texts.toString(), "我：您好，有货的，黑色和驼色都有" in texts)
        assertTrue(texts.toString(), "我：今天下单可以送一条围巾" in texts)
    }

    @Test
    fun assistantSuggestsRepliesToTheChatReadFromTheScreen() {
        val context = RuntimeEnvironment.getApplication()
        runBlocking { CommunicationExpertRepository.refresh(context) }
        ExpertSelectionStore(context).saveSelected(listOf(CommunicationExpertRepository.experts.first().id))
        readScreen("chat1.png")
        host.tapView(host.inputView.assistantEntry)
        val panel = host.inputView.assistantPanel
        host.idleUntil { panel.state == AssistantPanelState.SHOWING }
        // Below the four actions and the status line.
        val suggestions = host.textsOf(panel).drop(5)
        assertEquals(3, suggestions.size)
        // The language-model stand-in answers the query's last line: the chat's last message.
        assertTrue(suggestions.toString(), suggestions.all { "我：今天下单可以送一条围巾" in it })
    }

    @Test
    fun visionModeUploadsTheScreenshotAndAsksAboutIt() {
        val context = RuntimeEnvironment.getApplication()
        ImageUnderstandingSettings(context).mode = ImageUnderstandingMode.DIFY_VISION
        runBlocking { CommunicationExpertRepository.refresh(context) }
        ExpertSelectionStore(context).saveSelected(listOf(CommunicationExpertRepository.experts.first().id))
        val serverLog = File(File(System.getProperty("javax.net.ssl.trustStore")!!).parentFile, "server.log")
        val logStart = serverLog.readText().length
        readScreen("chat1.png")
        val fileId = host.service.assistantRecognitionModel.screenshotUploadFileId!!
        host.tapView(host.inputView.assistantEntry)
        host.idleUntil { host.inputView.assistantPanel.state == AssistantPanelState.SHOWING }
        val log = serverLog.readText().drop(logStart)
        assertTrue(log, "upload-file.json" in log)
        assertTrue(log, "assistant request with screenshot $fileId" in log)
    }

    @Test
    fun secondOverlappingScreenshotMergesIntoTheSavedConversation() {
        readScreen("chat1.png")
        host.tapLabel("关闭")
        val texts = readScreen("chat2.png")
        // The panel shows this screen's chat and, apart, what was saved from the first one.
        assertTrue(texts.toString(), "对方：好的，那我今天下单" in texts)
        assertTrue(texts.toString(), "对方：你好，请问这款羊毛大衣还有货吗" in texts)
        val saved = ConversationHistoryStore(RuntimeEnvironment.getApplication()).summaries().single()
        assertEquals("李明", saved.nickname)
        assertEquals(8, saved.messages.size)
        assertEquals("你好，请问这款羊毛大衣还有货吗", saved.messages.first().text)
        assertEquals("好的，我这就给您打包", saved.messages.last().text)
    }

    @Test
    fun groupChatIsNotSaved() {
        val texts = readScreen("group.png")
        assertTrue(texts.toString(), "已识别页面文字；联系人身份不确定，本次不自动归档" in texts)
        assertTrue(ConversationHistoryStore(RuntimeEnvironment.getApplication()).summaries().isEmpty())
    }

    @Test
    fun entryWithoutTheProgramAsAssistantSaysSo() {
        ShadowVoiceInteractionService.setActiveService(null)
        host.tapLabel("识别聊天")
        assertEquals("请先将本应用设为默认数字助理，才能读取聊天截图", ShadowToast.getTextOfLatestToast())
        assertTrue(KeyboardManager.instance.currentContainer !is RecognitionResultContainer)
    }

    /** Taps the keyboard's entry to read the chat, has the system deliver [png] and waits for the panel's result. */
    private fun readScreen(png: String): List<String> {
        host.tapLabel("识别聊天")
        assist.deliverScreenshot(File(System.getProperty("chat.screens"), png))
        val panel = KeyboardManager.instance.currentContainer as RecognitionResultContainer
        val deadline = System.currentTimeMillis() + 120_000
        while ("正在识别对话…" in host.textsOf(panel) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return host.textsOf(panel)
    }
}
