package com.valmetia.imemodule.keyboard

import android.graphics.Bitmap
import android.os.SystemClock
import android.view.Surface
import android.view.WindowManager
import com.valmetia.imemodule.R
import com.valmetia.imemodule.assistant.ImageUnderstandingMode
import com.valmetia.imemodule.assistant.ImageUnderstandingSettings
import com.valmetia.imemodule.communication.CommunicationRecognitionController
import com.valmetia.imemodule.communication.capture.CommunicationCaptureError
import com.valmetia.imemodule.communication.capture.CommunicationCaptureListener
import com.valmetia.imemodule.communication.capture.CommunicationCaptureRequest
import com.valmetia.imemodule.communication.capture.CommunicationCaptureRuntime
import com.valmetia.imemodule.communication.capture.ScreenshotCropper
import com.valmetia.imemodule.communication.ui.RecognitionPanelModel
import com.valmetia.imemodule.communication.ui.RecognitionPanelStatus
import com.valmetia.imemodule.keyboard.container.RecognitionResultContainer
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads the chat on screen for the keyboard: asks the system for the assist screenshot through the
 * program's voice-interaction service, crops it to the area above the keyboard, recognizes it and
 * shows the result in a [RecognitionResultContainer] in place of the keyboard.
 */
internal class CommunicationRecognitionFlow(private val inputView: InputView) : CommunicationCaptureListener {
    private val context = inputView.context
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val controller by lazy { CommunicationRecognitionController(context) }
    private var requestId: String? = null

    val container: RecognitionResultContainer by lazy { RecognitionResultContainer(context, inputView) }

    /** Called with each successful recognition shown in the panel. */
    var onRecognized: ((RecognitionPanelModel) -> Unit)? = null

    fun start(sourcePackage: String) {
        container.render(RecognitionPanelModel(status = RecognitionPanelStatus.LOADING))
        KeyboardManager.instance.showContainer(container)
        CommunicationCaptureRuntime.registerListener(this)
        val metrics = context.resources.displayMetrics
        val request = CommunicationCaptureRequest(
            sourcePackage = sourcePackage,
            screenWidth = metrics.widthPixels,
            screenHeight = metrics.heightPixels,
            contentTopOnScreen = 0,
            // The keyboard's window sits at the bottom of the screen.
            imeTopOnScreen = metrics.heightPixels - inputView.height,
            rotation = (context.getSystemService(WindowManager::class.java)?.defaultDisplay?.rotation ?: Surface.ROTATION_0),
            startedAtElapsedRealtimeMs = SystemClock.elapsedRealtime(),
        )
        requestId = request.requestId
        CommunicationCaptureRuntime.requestCapture(request)
    }

    fun stop() {
        CommunicationCaptureRuntime.cancelCapture(requestId)
        CommunicationCaptureRuntime.unregisterListener(this)
        requestId = null
        scope.cancel()
    }

    override fun onCommunicationScreenshot(request: CommunicationCaptureRequest, screenshot: Bitmap) {
        val cropped = ScreenshotCropper.cropAboveIme(screenshot, request)
        if (cropped == null) {
            screenshot.recycle()
            showError(R.string.ime_communication_crop_failed)
            return
        }
        scope.launch {
            val model = if (ImageUnderstandingSettings(context).mode == ImageUnderstandingMode.DIFY_VISION) {
                uploadScreenshot(cropped, request.requestId)
            } else {
                controller.recognize(cropped).copy(capturedAtMillis = System.currentTimeMillis())
            }
            container.render(model)
            if (model.status == RecognitionPanelStatus.SUCCESS) onRecognized?.invoke(model)
        }
    }

    override fun onCommunicationCaptureError(request: CommunicationCaptureRequest?, error: CommunicationCaptureError) {
        showError(
            when (error) {
                CommunicationCaptureError.ASSISTANT_NOT_READY -> R.string.ime_communication_assistant_not_ready
                CommunicationCaptureError.INVALID_CROP -> R.string.ime_communication_crop_failed
                else -> R.string.ime_communication_screenshot_failed
            },
        )
    }

    /** DIFY_VISION: the language-model service reads the screenshot itself; the panel keeps its upload id. */
    private suspend fun uploadScreenshot(cropped: Bitmap, requestId: String): RecognitionPanelModel = try {
        val jpeg = withContext(Dispatchers.Default) {
            ByteArrayOutputStream().also { cropped.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
        }
        val fileId = inputView.service.communicationAssistantClient.uploadScreenshot(jpeg, requestId)
        RecognitionPanelModel(status = RecognitionPanelStatus.SUCCESS, screenshotUploadFileId = fileId, capturedAtMillis = System.currentTimeMillis())
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        RecognitionPanelModel(status = RecognitionPanelStatus.ERROR, error = error.message)
    }

    private fun showError(message: Int) {
        container.updateStatus(RecognitionPanelStatus.ERROR, context.getString(message))
    }
}
