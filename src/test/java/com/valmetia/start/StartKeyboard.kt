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
 * target/start/keyboard.png); with -Dstart.voice, then records by a long press on space.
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
        // -Dstart.voice: the text the ASR stand-in hears while space is held (the microphone plays the speech WAV).
        System.getProperty("start.voice")?.let { heard ->
            host.speak(heard)
            println("Editor text after voice input: ${host.text}")
        }
        host.close()
    }

    private fun savePng(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
