package com.valmetia.imemodule.ui.main

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.valmetia.imemodule.expert.CommunicationExpertRepository
import com.valmetia.imemodule.expert.CustomExpertStore
import com.valmetia.imemodule.expert.ExpertSelectionStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Creates a custom expert with a name, persona and avatar, then edits it. */
@RunWith(RobolectricTestRunner::class)
class CustomExpertEditorTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun createsThenEditsACustomExpert() {
        val created = open(CustomExpertEditorActivity.intent(context, listOf("10001")))
        val picture = File(context.cacheDir, "picked.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        views<ImageView>(created).first { it.contentDescription == "更换头像" }.performClick()
        val pick = shadowOf(created).nextStartedActivityForResult
        shadowOf(created).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        settle { views<TextView>(created).none { it.text == "保存" && !it.isEnabled } }
        val (name, description, persona) = views<EditText>(created)
        name.setText("报价助手")
        description.setText("帮我报价")
        persona.setText("你只说报价相关的话。")
        views<TextView>(created).first { it.text == "保存" }.performClick()
        settle { created.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(created).resultCode)

        val record = CustomExpertStore(context).all().single()
        assertEquals("报价助手", record.name)
        assertEquals("你只说报价相关的话。", record.personaPrompt)
        assertTrue(CustomExpertStore(context).avatarFile(record.avatarFileName!!).length() > 0)
        assertEquals(listOf("10001", record.id), ExpertSelectionStore(context).selectedIds())

        val edited = open(CustomExpertEditorActivity.intent(context, listOf("10001", record.id), record.id))
        assertEquals("报价助手", views<EditText>(edited)[0].text.toString())
        views<EditText>(edited)[0].setText("询价助手")
        views<TextView>(edited).first { it.text == "保存" }.performClick()
        settle { edited.isFinishing }
        assertTrue(shadowOf(edited).resultIntent.getBooleanExtra("was_edit", false))
        assertEquals("询价助手", CustomExpertStore(context).all().single().name)
        assertEquals("询价助手", CommunicationExpertRepository.find(record.id)?.name)
    }

    private fun open(intent: Intent): Activity =
        Robolectric.buildActivity(CustomExpertEditorActivity::class.java, intent).setup().get().also { activity ->
            settle { views<EditText>(activity).first().text.isNotEmpty() }
        }

    private fun settle(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < deadline)
        throw AssertionError("timed out")
    }

    private inline fun <reified T : View> views(activity: Activity): List<T> = all(activity.window.decorView).filterIsInstance<T>()

    private fun all(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()
}
