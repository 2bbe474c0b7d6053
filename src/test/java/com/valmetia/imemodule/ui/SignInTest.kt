package com.valmetia.imemodule.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.valmetia.imemodule.R
import com.valmetia.imemodule.auth.AuthSessionStore
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.ui.activity.SettingsActivity
import com.valmetia.imemodule.ui.auth.LoginActivity
import java.io.File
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
import org.robolectric.shadows.ShadowToast

// Sign-in goes to the stand-in server (stubs/server AuthStandIn), which prints each code it sends
// to its log beside the trust store surefire names.
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val serverLog = File(File(System.getProperty("javax.net.ssl.trustStore")!!).parentFile, "server.log")

    private fun codeFromLog(phone: String): String? =
        Regex("auth code for $phone: (\\d{6})").findAll(serverLog.readText()).lastOrNull()?.groupValues?.get(1)

    @Test
    fun signInWithTheCodeFromTheLogThenSignOut() {
        val phone = "13812345678"
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.requireViewById<EditText>(R.id.user_name_input).setText("花店店长")
        activity.requireViewById<EditText>(R.id.phone_input).setText(phone)
        val before = codeFromLog(phone)
        // No code is sent, and no sign-in made, before the agreement is accepted.
        val send = activity.requireViewById<Button>(R.id.countdown_button)
        assertFalse(send.isEnabled)
        activity.requireViewById<View>(R.id.agreement_text).performClick()
        assertTrue(send.isEnabled)
        send.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.auth_code_sent) }
        val code = codeFromLog(phone)!!
        assertTrue(code != before || before == null)

        val codeInput = activity.requireViewById<EditText>(R.id.code_input)
        val login = activity.requireViewById<Button>(R.id.login_button)
        // An empty code never leaves the screen; a wrong one is refused by the service.
        login.performClick()
        assertEquals(app.getString(R.string.auth_code_invalid), codeInput.error)
        codeInput.setText(if (code == "123456") "654321" else "123456")
        login.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        assertNull(AuthSessionStore(app).load())

        codeInput.setText(code)
        activity.requireViewById<CheckBox>(R.id.agreement_checkbox).isChecked = false
        assertFalse(login.isEnabled)
        activity.requireViewById<CheckBox>(R.id.agreement_checkbox).isChecked = true
        login.performClick()
        waitUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(phone, AuthSessionStore(app).load()!!.phone)

        // The account tab shows the account; signing out there clears it.
        val main = Robolectric.buildActivity(SettingsActivity::class.java, Intent(app, SettingsActivity::class.java)
            .putExtra("com.valmetia.imemodule.extra.ALLOW_GUEST_LOCAL_SETTINGS", true)).setup().get()
        main.requireViewById<View>(R.id.nav_account).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val texts = { views(main.window.decorView).filterIsInstance<TextView>().filter { it.isShown } }
        assertTrue(texts().any { it.text == "花店店长" })
        texts().first { it.text == app.getString(R.string.auth_logout) }.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(AuthSessionStore(app).load())
        assertTrue(texts().any { it.text == app.getString(R.string.auth_logged_out) })
    }

    @Test
    fun standaloneModeRefusesSignIn() {
        AppPrefs.getInstance().standalone.enabled.value = true
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals(app.getString(R.string.standalone_network_disabled), ShadowToast.getTextOfLatestToast())
    }
}
