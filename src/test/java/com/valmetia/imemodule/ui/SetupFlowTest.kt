package com.valmetia.imemodule.ui

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.valmetia.imemodule.R
import com.valmetia.imemodule.ui.activity.SettingsActivity
import com.valmetia.imemodule.ui.setup.SetupActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** [view] and every view below it (the screens' tests of this package find views by what they show). */
internal fun views(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

/** Runs the main looper (in real time, for the stand-in server's answers) until [condition] holds. */
internal fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
class SetupFlowTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val ime get() = "${app.packageName}/com.valmetia.imemodule.service.ImeService"

    @Test
    fun firstRunWalksTheStepsInOrderAndLaterStartsSkipSetup() {
        assertTrue(SetupActivity.shouldShowUp(app))
        // The main screen hands a first run over to setup and stays hidden until it ends.
        val main = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val mainRoot = main.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        assertEquals(View.INVISIBLE, mainRoot.visibility)
        val setup = shadowOf(main).nextStartedActivityForResult
        assertEquals(SetupActivity::class.java.name, setup.intent.component!!.className)
        val controller = Robolectric.buildActivity(SetupActivity::class.java, setup.intent).setup()
        val activity = controller.get()
        val title = { activity.requireViewById<TextView>(R.id.setup_title).text.toString() }
        val primary = activity.requireViewById<Button>(R.id.primary_button)

        // Enable: the system's input method settings open; the user enables the keyboard there
        // and comes back.
        assertEquals(app.getString(R.string.setup_keyboard_add_title), title())
        primary.performClick()
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_INPUT_METHODS, ime)
        controller.pause().stop().restart().start().resume()

        // Select: the picker opens; the user picks the keyboard, which the page notices by itself.
        assertEquals(app.getString(R.string.setup_keyboard_switch_title), title())
        primary.performClick()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, ime)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

        // Experts: the catalog comes from the stand-in; an expert that needs context asks for it.
        assertEquals("选择你需要的沟通帮手", title())
        waitUntil { views(activity.window.decorView).any { it.contentDescription == "选择销售帮手" } }
        views(activity.window.decorView).first { it.contentDescription == "选择销售帮手" }.performClick()
        assertTrue(primary.isEnabled)
        primary.performClick()
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val sheet = dialog.window!!.decorView
        views(sheet).filterIsInstance<EditText>().single().setText("我们卖鲜花，支持同城配送")
        views(sheet).filterIsInstance<Button>().first { it.text == "生成知识库" }.performClick()
        waitUntil { !dialog.isShowing }
        primary.performClick()

        // Microphone: the system asks; the user allows it.
        assertEquals(app.getString(R.string.setup_microphone_title), title())
        primary.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        // Assistant role: not offered on this system, so it can be skipped; setup then ends.
        assertEquals(app.getString(R.string.setup_assistant_role_title), title())
        activity.requireViewById<View>(R.id.skip_button).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        shadowOf(main).receiveResult(setup.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        assertEquals(View.VISIBLE, mainRoot.visibility)

        // A later start shows the main screen at once.
        assertFalse(SetupActivity.shouldShowUp(app))
        shadowOf(app).clearNextStartedActivities()
        val later = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertNull(shadowOf(later).nextStartedActivity)
        assertEquals(View.VISIBLE, later.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0).visibility)
    }
}
