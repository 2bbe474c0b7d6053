package com.valmetia.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: starts the program inside Robolectric as Android would. Robolectric
 * creates the Application from the manifest; this class plays the launcher and the activity
 * manager only: it sends the MAIN/LAUNCHER intent, starts each activity the program asks for,
 * prints which screen opened and saves a PNG of it (-Dstart.png, default target/start/screen.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartProgram {
    @Test
    fun start() {
        val screen = launch()
        println("Screen opened: ${screen.javaClass.name}")
        val png = File(System.getProperty("start.png") ?: "target/start/screen.png")
        savePng(screen, png)
        println("Saved ${png.absolutePath}")
    }

    companion object {
        /** Starts the launcher activity and follows the activities it starts; returns the one left open. */
        fun launch(): Activity {
            val app = RuntimeEnvironment.getApplication()
            var intent: Intent? = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            val resolved = app.packageManager.queryIntentActivities(intent!!, 0).first().activityInfo
            intent.setClassName(resolved.packageName, resolved.name)
            var current: Activity? = null
            var hops = 0
            while (intent != null && hops++ < 8) {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(intent.component!!.className) as Class<out Activity>
                val next = Robolectric.buildActivity(cls, intent).setup().get()
                shadowOf(Looper.getMainLooper()).idle()
                current = next
                intent = shadowOf(next).nextStartedActivity
            }
            return current!!
        }

        fun savePng(activity: Activity, file: File) {
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
