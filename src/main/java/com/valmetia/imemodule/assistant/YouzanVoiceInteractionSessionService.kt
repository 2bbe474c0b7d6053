/*
 * Service that creates a fresh YouzanVoiceInteractionSession for every session the system
 * requests, ignoring the supplied arguments.
 */
package com.valmetia.imemodule.assistant

import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.service.voice.VoiceInteractionSessionService

class YouzanVoiceInteractionSessionService : VoiceInteractionSessionService() {
    override fun onNewSession(args: Bundle?): VoiceInteractionSession {
        return YouzanVoiceInteractionSession(this)
    }
}
