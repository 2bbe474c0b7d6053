package com.valmetia.imemodule.communication.capture

import android.content.Intent
import android.speech.RecognitionService
import android.speech.SpeechRecognizer

/** Recognizer that answers every listening request with a client error. */
class CommunicationRecognitionService : RecognitionService() {
    /**
     * Every listening request fails at once with ERROR_CLIENT. Stop and cancel do nothing because
     * no listening state is kept.
     */
    override fun onStartListening(recognizerIntent: Intent?, listener: Callback?) {
        listener?.error(SpeechRecognizer.ERROR_CLIENT)
    }

    override fun onStopListening(listener: Callback?) = Unit

    override fun onCancel(listener: Callback?) = Unit
}
