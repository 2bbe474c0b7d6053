package com.valmetia.start

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import android.view.View
import com.valmetia.imemodule.assistant.AssistantPanelState
import com.valmetia.imemodule.expert.CommunicationExpertRepository
import com.valmetia.imemodule.expert.ExpertSelectionStore
import com.valmetia.imemodule.R
import com.valmetia.imemodule.keyboard.container.ClipboardContainer
import com.valmetia.imemodule.manager.InputModeSwitcher
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.singleton.EnvironmentSingleton
import com.valmetia.imemodule.keyboard.KeyboardManager
import com.valmetia.imemodule.keyboard.container.RecognitionResultContainer
import com.valmetia.imemodule.view.CandidateRightControl
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * Starts the keyboard: binds the input method service to an editor, shows its input view, types
 * the keys given by -Dstart.keys (default "nihao " — a space taps the space key, which commits the first candidate) by tapping the soft
 * keys, prints the editor's text and saves a PNG of the keyboard (-Dstart.keyboard.png, default
 * target/start/keyboard.png). -Dstart.taps taps labels after the keys (the panels). With
 * -Dstart.assistant=TEXT the editor then holds TEXT and the reply assistant is asked about it from its
 * entry on the keyboard: the streamed answer and the suggestions are printed, the panel saved
 * (target/start/assistant.png) and the first suggestion committed. With -Dstart.voice, it then records
 * by a long press on space.
 * With -Dstart.screenshots=A.png,B.png (before the assistant) the user signs in (-Dstart.signIn=false
 * skips it) and the chat on screen is read once per screenshot by tapping the keyboard's entry; the
 * system (AssistSystem) hands the assistant's session the screenshot; the panel's text (or the
 * entry's refusal) is printed and saved (target/start/chat.png), and the assistant then answers that chat.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartKeyboard {
    @Test
    fun start() {
        prepare()
        var host = ImeHost()
        System.getProperty("start.handwriting")?.let { return startHandwriting(host, it) }
        val keys = System.getProperty("start.keys") ?: "nihao "
        // A trailing space is typed after the keyboard is shown with its composition and candidates.
        host.type(keys.trimEnd(' '))
        for (token in System.getProperty("start.taps")?.split(',').orEmpty().filter { it.isNotEmpty() }) {
            if (token == "restart") host = restart(host) else tap(host, token)
        }
        println("Composition: ${host.composition}")
        println("Candidates: ${host.candidates.take(10).joinToString(" ")}")
        val png = File(System.getProperty("start.keyboard.png") ?: "target/start/keyboard.png")
        savePng(host.inputView, png)
        println("Saved ${png.absolutePath}")
        if (host.inputView.inputContainer != null) host.type(keys.substring(keys.trimEnd(' ').length))
        println("Editor text: ${host.text}")
        // -Dstart.voice: the text the ASR stand-in hears while space is held (the microphone plays the speech WAV).
        System.getProperty("start.voice")?.let { heard ->
            host.speak(heard)
            println("Editor text after voice input: ${host.text}")
        }
        // The test runs in app/: a path from the project root is read there too.
        System.getProperty("start.screenshots")?.let { files -> readChatScreens(host, files.split(',').map { File(it).takeIf(File::exists) ?: File("..", it) }) }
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
        dismissNextWords(host)
        host.tapView(host.inputView.assistantEntry)
        val panel = host.inputView.assistantPanel
        host.idleUntil { panel.state != AssistantPanelState.GENERATING }
        println("Assistant streamed: ${panel.streamedText}")
        // Below the four actions: the status line, then the suggestions.
        val texts = host.textsOf(panel).drop(4)
        println("Assistant status: ${texts.first()}")
        texts.drop(1).forEachIndexed { index, text -> println("Suggestion ${index + 1}: $text") }
        savePng(host.inputView, File("target/start/assistant.png"))
        texts.getOrNull(1)?.let { host.tapLabel(it) }
        println("Editor text: ${host.text}")
    }

    /** Next words of the last commit hide the idle bar's entries: the bar's right control (关闭, described 更多) dismisses them. */
    private fun dismissNextWords(host: ImeHost) {
        if (host.inputView.mSkbCandidatesBarView.rightControl == CandidateRightControl.DISMISS_ASSOCIATIONS) host.tapLabel(host.activity.getString(R.string.more))
    }

    /**
     * -Dstart.handwriting: strokes drawn on the handwriting keyboard's pad, ";" between strokes,
     * " " between a stroke's corners "x,y" in a unit square (y down), e.g. 十:
     * "0.13,0.43 0.87,0.42;0.5,0.1 0.51,0.93". The first candidate is tapped.
     */
    private fun startHandwriting(host: ImeHost, strokes: String) {
        host.switchToHandwriting()
        host.draw(*strokes.split(';').map { stroke ->
            stroke.trim().split(' ').map { corner -> corner.split(',').let { it[0].toFloat() to it[1].toFloat() } }
        }.toTypedArray())
        println("Candidates: ${host.candidates.take(10).joinToString(" ")}")
        val png = File(System.getProperty("start.keyboard.png") ?: "target/start/keyboard.png")
        savePng(host.inputView, png)
        println("Saved ${png.absolutePath}")
        host.candidates.firstOrNull()?.let { host.tapCandidate(it) }
        println("Editor text: ${host.text}")
        host.close()
    }

    private fun readChatScreens(host: ImeHost, screenshots: List<File>) {
        val assist = AssistSystem()
        // -Dstart.imageMode: the image-understanding mode chosen on its settings screen (volc_ocr, dify_vision).
        System.getProperty("start.imageMode")?.let {
            com.valmetia.imemodule.assistant.ImageUnderstandingSettings(host.activity).mode =
                com.valmetia.imemodule.assistant.ImageUnderstandingMode.fromValue(it)
        }
        // Reading a chat through OCR needs a signed-in user (the gateway takes the session's token):
        // the sign-in screen first, as after setup, unless -Dstart.signIn=false.
        if (System.getProperty("start.signIn") != "false") signIn("13800000000", "启动用户")
        for (screenshot in screenshots) {
            dismissNextWords(host)
            host.tapLabel(host.activity.getString(R.string.ime_communication_recognize))
            val panel = KeyboardManager.instance.currentContainer as? RecognitionResultContainer
            if (panel == null) {
                println("Chat entry (${screenshot.name}): ${ShadowToast.getTextOfLatestToast()}")
                continue
            }
            assist.deliverScreenshot(screenshot)
            host.idleUntil { "正在识别对话…" !in host.textsOf(panel) }
            println("Chat panel (${screenshot.name}): ${host.textsOf(panel).joinToString(" | ")}")
        }
        savePng(host.inputView, File("target/start/chat.png"))
    }

    private fun savePng(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    // Keyboard panels: -Dstart.mode=t9 opens the nine-key pad, -Dstart.clipboard=TEXT copies
    // TEXT before the keyboard shows, -Dstart.taps=A,B,... taps in turn (after start.keys) a key by
    // its label, else a candidate or a shown text (sidebar symbols, the phrase panel); "phrases"
    // opens the phrase panel as the menu does, "hold:a>3" holds a key and slides 3 entries right ("hold:u"
    // keeps holding it), "slide:2" slides left over 2 characters on the delete key, "swipe:空格>-200" slides
    // the key 空格 200 px left (the cursor's place is printed), "copy:TEXT" copies TEXT,
    // "drag:LABEL>-150" drags the shown view LABEL 150 px up (the height overlay's handle), "restart"
    // starts the keyboard anew.
    private fun prepare() {
        // -Dstart.clipboardHistory=on: 剪贴板历史记录 is turned on, as its settings page does after the consent.
        if (System.getProperty("start.clipboardHistory") == "on") AppPrefs.getInstance().clipboard.clipboardListening.value = true
        // -Dstart.prefs=KEY=VALUE,...: settings stored as their settings pages store them (true/false, numbers, names).
        System.getProperty("start.prefs")?.split(',')?.filter { '=' in it }?.let { entries ->
            val editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            for ((key, value) in entries.map { it.split('=', limit = 2) }) when {
                value == "true" || value == "false" -> editor.putBoolean(key, value.toBoolean())
                value.toIntOrNull() != null -> editor.putInt(key, value.toInt())
                else -> editor.putString(key, value)
            }
            editor.commit()
            EnvironmentSingleton.instance.initData()
        }
        if (System.getProperty("start.mode") == "t9") {
            InputModeSwitcher.switchModeForSetting(InputModeSwitcher.MASK_SKB_LAYOUT_T9_PINYIN to "t9_pinyin")
        }
        System.getProperty("start.clipboard")?.let { text ->
            val context: Context = RuntimeEnvironment.getApplication()
            (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", text))
        }
    }

    private fun tap(host: ImeHost, token: String) {
        val keys = host.inputView.inputContainer?.softKeyboard?.keys.orEmpty()
        when {
            token == "phrases" -> host.inputView.showCommonPhrases().also { host.idle() }
            token.startsWith("copy:") -> {
                val context: Context = RuntimeEnvironment.getApplication()
                (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText("", token.removePrefix("copy:")))
                host.idle()
            }
            token.startsWith("drag:") -> token.removePrefix("drag:").split('>').let { (label, dy) -> host.dragLabel(label, dy.toFloat()) }
            token.startsWith("hold:") -> {
                val (label, steps) = (token.removePrefix("hold:") + ">").split('>')
                val key = keys.first { it.keyLabel == label || it.letter() == label }
                // Without ">N" the finger stays down, so the saved PNG shows the key's popup.
                if (steps.isEmpty()) host.fingerOn(key.code).also { host.idleFor(700) }
                else host.drag(key, dx = key.drawRect.width() * steps.toFloat(), holdMs = 700)
            }
            token.startsWith("swipe:") -> token.removePrefix("swipe:").split('>').let { (label, dx) ->
                host.drag(keys.first { it.keyLabel == label || it.letter() == label }, dx = dx.toFloat())
                println("Cursor at ${host.editText.selectionStart} of ${host.text.length}")
            }
            token.startsWith("slide:") -> {
                val density = host.activity.resources.displayMetrics.density
                host.drag(keys.first { it.code == KeyEvent.KEYCODE_DEL }, dx = -(token.removePrefix("slide:").toFloat() + 0.2f) * 16f * density)
            }
            keys.any { it.keyLabel == token || it.letter() == token } -> host.tapKey(token)
            token in host.candidates -> host.tapCandidate(token)
            else -> host.tapLabel(token)
        }
        println("Tapped $token: ${host.text}")
        (KeyboardManager.instance.currentContainer as? ClipboardContainer)?.let { println("Clipboard panel: ${host.textsOf(it).joinToString(" | ")}") }
        keyboardHeight(host).takeIf { it != shownHeight }?.let { shownHeight = it; println(heightLine(it)) }
    }

    private var shownHeight = 0

    /** The laid-out height of the keyboard's area below the candidates bar. */
    private fun keyboardHeight(host: ImeHost) = host.inputView.requireViewById<View>(R.id.skb_input_keyboard_view).height

    private fun heightLine(height: Int) =
        "Keyboard height: $height px (stored ratio ${AppPrefs.getInstance().keyboardSetting.keyboardHeightRatio.value})"

    /**
     * "restart": the keyboard's service ends and a new one starts on a new editor, its sizes worked
     * out again from the stored settings as in a new process.
     */
    private fun restart(host: ImeHost): ImeHost {
        host.service.onFinishInputView(true)
        host.service.onDestroy()
        host.close()
        EnvironmentSingleton.instance.initData()
        return ImeHost().also { shownHeight = keyboardHeight(it); println("Restarted. ${heightLine(shownHeight)}") }
    }
}
