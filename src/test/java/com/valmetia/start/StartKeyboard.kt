package com.valmetia.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the keyboard: binds the input method service to an editor, shows its input view, types
 * the keys given by -Dstart.keys (default "nihao " — a space taps the space key, which commits the first candidate) by tapping the soft
 * keys, prints the editor's text and saves a PNG of the keyboard (-Dstart.keyboard.png, default
 * target/start/keyboard.png). -Dstart.taps taps labels after the keys (the panels of #7).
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
        // -Dstart.taps: labels tapped after the keys, comma-separated: a soft key by its label, else the
        // shown view with that text or description (e.g. "菜单,表情,😀", "更多,单字,你", "菜单,繁体").
        System.getProperty("start.taps")?.split(',')?.filter(String::isNotEmpty)?.forEach { label ->
            val key = host.inputView.inputContainer?.softKeyboard?.keys?.firstOrNull { it.keyLabel == label }
            if (key != null) host.tapKey(key) else host.tapLabel(label)
        }
        println("Composition: ${host.composition}")
        println("Candidates: ${host.candidates.take(10).joinToString(" ")}")
        val png = File(System.getProperty("start.keyboard.png") ?: "target/start/keyboard.png")
        savePng(host.inputView, png)
        println("Saved ${png.absolutePath}")
        if (host.inputView.inputContainer != null) host.type(keys.substring(keys.trimEnd(' ').length))
        println("Editor text: ${host.text}")
        host.close()
    }

    private fun savePng(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
