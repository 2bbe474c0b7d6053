package com.valmetia.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.valmetia.imemodule.assistant.AssistantPanelState
import com.valmetia.imemodule.expert.CommunicationExpertRepository
import com.valmetia.imemodule.expert.ExpertSelectionStore
import com.valmetia.imemodule.keyboard.KeyboardManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the keyboard: binds the input method service to an editor, shows its input view, types
 * the keys given by -Dstart.keys (default "nihao " — a space taps the space key, which commits the first candidate) by tapping the soft
 * keys, prints the editor's text and saves a PNG of the keyboard (-Dstart.keyboard.png, default
 * target/start/keyboard.png). With -Dstart.assistant=TEXT the editor then holds TEXT and the reply
 * assistant is asked about it from its entry on the keyboard: the streamed answer and the suggestions
 * are printed, the panel saved (target/start/assistant.png) and the first suggestion committed.
 * With -Dstart.screenshots=A.png,B.png (before the assistant) the chat on screen is read from the
 * keyboard once per screenshot, which the system (AssistSystem) hands the assistant's session; the
 * panel's text is printed and saved (target/start/chat.png), and the assistant then answers that chat.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartKeyboard {
    @Test
    fun start() {
        val host = ImeHost()
        val keys = System.getProperty("start.keys") ?: "nihao "
        // A trailing space is typed after the keyboard is shown with its composition and candidates.
        host.type(keys.trimEnd(' '))
        println("Composition: ${host.composition}")
        println("Candidates: ${host.candidates.take(10).joinToString(" ")}")
        val png = File(System.getProperty("start.keyboard.png") ?: "target/start/keyboard.png")
        savePng(host.inputView, png)
        println("Saved ${png.absolutePath}")
        host.type(keys.substring(keys.trimEnd(' ').length))
        println("Editor text: ${host.text}")
        System.getProperty("start.screenshots")?.let { files -> readChatScreens(host, files.split(',').map(::File)) }
        System.getProperty("start.assistant")?.let { message -> askAssistant(host, message) }
        host.close()
    }

    private fun askAssistant(host: ImeHost, message: String) {
        // The experts the user chose at setup; with none chosen, the first of the catalog.
        val experts = ExpertSelectionStore(host.activity)
        if (!experts.hasSelection()) {
            runBlocking { CommunicationExpertRepository.refresh(host.activity) }
            experts.saveSelected(listOf(CommunicationExpertRepository.experts.first().id))
        }
        host.editText.setText(message)
        host.editText.setSelection(message.length)
        host.idle()
        host.tapView(host.inputView.assistantEntry)
        val panel = host.inputView.assistantPanel
        host.idleUntil { panel.state != AssistantPanelState.GENERATING }
        println("Assistant streamed: ${panel.streamedText}")
        println("Assistant status: ${panel.statusText}")
        panel.suggestionViews.forEachIndexed { index, view -> println("Suggestion ${index + 1}: ${view.text}") }
        savePng(host.inputView, File("target/start/assistant.png"))
        panel.suggestionViews.firstOrNull()?.let { host.tapView(it) }
        println("Editor text: ${host.text}")
    }

    private fun readChatScreens(host: ImeHost, screenshots: List<File>) {
        val assist = AssistSystem()
        // Reading a chat needs a signed-in user (the OCR gateway takes the session's token), as after setup.
        val sessions = com.valmetia.imemodule.auth.AuthSessionStore(host.activity)
        if (sessions.load() == null) sessions.save("start-session-token", "13800000000", "启动用户")
        for (screenshot in screenshots) {
            host.inputView.startCommunicationRecognition()
            host.idle()
            assist.deliverScreenshot(screenshot)
            val panel = KeyboardManager.instance.currentContainer!!
            host.idleUntil { "正在识别对话…" !in textsOf(panel) }
            println("Chat panel (${screenshot.name}): ${textsOf(panel).joinToString(" | ")}")
        }
        savePng(host.inputView, File("target/start/chat.png"))
    }

    private fun textsOf(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is android.widget.TextView -> listOf(view.text.toString())
        view is android.view.ViewGroup -> (0 until view.childCount).flatMap { textsOf(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun savePng(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
