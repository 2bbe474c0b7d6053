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
 * target/start/keyboard.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartKeyboard {
    @Test
    fun start() {
        val host = ImeHost()
        System.getProperty("start.handwriting")?.let { return startHandwriting(host, it) }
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
        host.close()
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

    private fun savePng(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
