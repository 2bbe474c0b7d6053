package com.valmetia.start

import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.service.voice.VoiceInteractionService
import android.service.voice.VoiceInteractionSessionService
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVoiceInteractionService
import org.xmlpull.v1.XmlPullParser

/**
 * The system's part of the digital assistant, as Android does it: it starts the program's
 * voice-interaction service (the one its manifest declares) and tells it it is ready; when the
 * program asks it to show a session, [deliverScreenshot] creates a session through the session
 * service the service's meta-data names, shows it with the program's arguments and hands it the
 * screenshot of the screen (a PNG file).
 */
class AssistSystem {
    private val context = RuntimeEnvironment.getApplication()
    private val serviceInfo = context.packageManager
        .queryIntentServices(Intent(VoiceInteractionService.SERVICE_INTERFACE).setPackage(context.packageName), PackageManager.GET_META_DATA)
        .single().serviceInfo
    @Suppress("UNCHECKED_CAST")
    val service: VoiceInteractionService = Robolectric.buildService(Class.forName(serviceInfo.name) as Class<VoiceInteractionService>)
        .create().get()

    init {
        // The device offers the assistant role, and the program's service is the chosen assistant.
        shadowOf(context.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_ASSISTANT)
        ShadowVoiceInteractionService.setActiveService(ComponentName(context, serviceInfo.name))
        service.onReady()
    }

    /** The session service named by the voice-interaction meta-data's android:sessionService. */
    private fun sessionServiceClass(): String {
        val parser = context.resources.getXml(serviceInfo.metaData.getInt(VoiceInteractionService.SERVICE_META_DATA))
        while (parser.next() != XmlPullParser.START_TAG) Unit
        return parser.getAttributeValue("http://schemas.android.com/apk/res/android", "sessionService")
    }

    /** Shows the session the program asked for and gives it [png] as the screenshot. */
    fun deliverScreenshot(png: File) {
        val args = checkNotNull(shadowOf(service).lastSessionBundle) { "the program asked for no session" }
        @Suppress("UNCHECKED_CAST")
        val sessionService = Robolectric.buildService(Class.forName(sessionServiceClass()) as Class<VoiceInteractionSessionService>)
            .create().get()
        val session = sessionService.onNewSession(args)
        shadowOf(session).create()
        session.onPrepareShow(args, SHOW_FLAGS)
        session.onShow(args, SHOW_FLAGS)
        session.onHandleScreenshot(png.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) })
    }

    private companion object {
        /** SHOW_WITH_ASSIST | SHOW_WITH_SCREENSHOT, as the program asks. */
        const val SHOW_FLAGS = 3
    }
}
