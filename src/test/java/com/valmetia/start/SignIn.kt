package com.valmetia.start

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.valmetia.imemodule.R
import com.valmetia.imemodule.ui.auth.LoginActivity
import com.valmetia.imemodule.ui.waitUntil
import java.io.File
import org.robolectric.Robolectric

/**
 * Signs in as a user does: the sign-in screen with a name and phone number, the agreement ticked,
 * its code button, then the code the sign-in stand-in (stubs/server AuthStandIn) printed to the
 * server's log beside the trust store, and the sign-in button; returns once the screen has closed.
 */
fun signIn(phone: String, name: String) {
    val serverLog = File(File(System.getProperty("javax.net.ssl.trustStore")!!).parentFile, "server.log")
    val logStart = serverLog.readText().length
    val screen = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    screen.requireViewById<EditText>(R.id.user_name_input).setText(name)
    screen.requireViewById<EditText>(R.id.phone_input).setText(phone)
    screen.requireViewById<CheckBox>(R.id.agreement_checkbox).isChecked = true
    screen.requireViewById<Button>(R.id.countdown_button).performClick()
    val code = Regex("auth code for $phone: (\\d{6})")
    var sent: String? = null
    waitUntil { sent = code.find(serverLog.readText().drop(logStart))?.groupValues?.get(1); sent != null }
    screen.requireViewById<EditText>(R.id.code_input).setText(sent)
    screen.requireViewById<Button>(R.id.login_button).performClick()
    waitUntil { screen.isFinishing }
}
