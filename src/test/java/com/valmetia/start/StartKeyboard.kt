package com.valmetia.start

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import android.view.View
import com.valmetia.imemodule.manager.InputModeSwitcher
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the keyboard: binds the input method service to an editor, shows its input view, types
 * the keys given by -Dstart.keys (default "nihao " — a space taps the space key, which commits the first candidate) by tapping the soft
 * keys, prints the editor's text and saves a PNG of the keyboard (-Dstart.keyboard.png, default
 * target/start/keyboard.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartKeyboard {
    @Test
    fun start() {
        prepare()
        val host = ImeHost()
        val keys = System.getProperty("start.keys") ?: "nihao "
        // A trailing space is typed after the keyboard is shown with its composition and candidates.
        host.type(keys.trimEnd(' '))
        System.getProperty("start.taps")?.split(',')?.filter { it.isNotEmpty() }?.forEach { tap(host, it) }
        println("Composition: ${host.composition}")
        println("Candidates: ${host.candidates.take(10).joinToString(" ")}")
        val png = File(System.getProperty("start.keyboard.png") ?: "target/start/keyboard.png")
        savePng(host.inputView, png)
        println("Saved ${png.absolutePath}")
        host.type(keys.substring(keys.trimEnd(' ').length))
        println("Editor text: ${host.text}")
        host.close()
    }

    private fun savePng(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    // Keyboard panels (#7): -Dstart.mode=t9 opens the nine-key pad, -Dstart.clipboard=TEXT copies
    // TEXT before the keyboard shows, -Dstart.taps=A,B,... taps in turn (after start.keys) a key by
    // its label, else a candidate or a shown text (sidebar symbols, the phrase panel); "phrases"
    // opens the phrase panel as the menu does, "hold:a>3" holds a key and slides 3 entries right,
    // "slide:2" slides left over 2 characters on the delete key.
    private fun prepare() {
        if (System.getProperty("start.mode") == "t9") {
            InputModeSwitcher.switchModeForSetting(InputModeSwitcher.MASK_SKB_LAYOUT_T9_PINYIN to "t9_pinyin")
        }
        System.getProperty("start.clipboard")?.let { text ->
            val context: Context = RuntimeEnvironment.getApplication()
            (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", text))
        }
    }

    private fun tap(host: ImeHost, token: String) {
        val keys = host.keyboard.softKeyboard!!.keys
        when {
            token == "phrases" -> host.inputView.showCommonPhrases().also { host.idle() }
            token.startsWith("hold:") -> {
                val (label, steps) = token.removePrefix("hold:").split('>')
                val key = keys.first { it.keyLabel == label || it.letter() == label }
                host.drag(key, dx = key.drawRect.width() * steps.toFloat(), holdMs = 700)
            }
            token.startsWith("slide:") -> {
                val density = host.activity.resources.displayMetrics.density
                host.drag(keys.first { it.code == KeyEvent.KEYCODE_DEL }, dx = -(token.removePrefix("slide:").toFloat() + 0.2f) * 16f * density)
            }
            keys.any { it.keyLabel == token || it.letter() == token } -> host.tapKey(token)
            token in host.candidates -> host.tapCandidate(token)
            else -> host.tapView(host.findText(token) ?: error("Nothing shows $token"))
        }
        println("Tapped $token: ${host.text}")
    }
}
