/*
 * Recognition service that answers each start with ERROR_CLIENT when a listener exists and ignores
 * stop and cancel.
 */
package com.valmetia.imemodule.assistant

import android.content.Intent
import android.speech.RecognitionService
import android.speech.SpeechRecognizer

class YouzanRecognitionService : RecognitionService() {
    override fun onStartListening(recognizerIntent: Intent?, listener: Callback?) {
        listener?.error(SpeechRecognizer.ERROR_CLIENT)
    }
    override fun onStopListening(listener: Callback?) = Unit
    override fun onCancel(listener: Callback?) = Unit
}
