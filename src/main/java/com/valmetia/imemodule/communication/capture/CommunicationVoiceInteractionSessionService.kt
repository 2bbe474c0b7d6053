package com.valmetia.imemodule.communication.capture

import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.service.voice.VoiceInteractionSessionService

class CommunicationVoiceInteractionSessionService : VoiceInteractionSessionService() {
    /**
     * Every session is a capture session.
     */
    override fun onNewSession(args: Bundle?): VoiceInteractionSession =
        CommunicationVoiceInteractionSession(this)
}
