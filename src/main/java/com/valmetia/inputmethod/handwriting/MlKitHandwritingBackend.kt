/*
 * Recognizes handwritten Chinese strokes with ML Kit's on-device digital ink recognizer through a
 * single shared backend object. Each recognize call copies the strokes and submits the work to a
 * runner backed by a single-thread executor. That work waits for the model, builds an Ink with
 * strictly increasing timestamps and passes the candidate texts to the callback. Model readiness
 * is one shared task guarded by a lock: a pending or successful task is reused, and a failed one
 * is cleared so the next call checks again. Downloading, ready and failure toasts are posted to
 * the main thread, and atomic flags limit how often each appears.
 */
package com.valmetia.inputmethod.handwriting

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognition
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModel
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModelIdentifier
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognizer
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognizerOptions
import com.google.mlkit.vision.digitalink.recognition.Ink
import com.google.mlkit.vision.digitalink.recognition.RecognitionContext
import com.google.mlkit.vision.digitalink.recognition.WritingArea
import com.valmetia.imemodule.R
import com.valmetia.imemodule.application.Launcher
import com.valmetia.imemodule.utils.thread.ThreadPoolUtils
import java.util.concurrent.atomic.AtomicBoolean

object MlKitHandwritingBackend : HandwritingRecognitionBackend {
    private const val LANGUAGE_TAG = "zh-Hani-CN"
    private const val MAX_PRE_CONTEXT_CODE_UNITS = 20
    private const val TAG = "HandwritingMlKit"

    private val modelIdentifier by lazy {
        // Throws on first access if the tag has no model; when that happens inside recognize's
        // runCatching, the caller gets an empty list.
        requireNotNull(DigitalInkRecognitionModelIdentifier.fromLanguageTag(LANGUAGE_TAG)) {
            "ML Kit does not support handwriting model $LANGUAGE_TAG"
        }
    }

    private val model by lazy { DigitalInkRecognitionModel.builder(modelIdentifier).build() }
    private val recognizer by lazy { DigitalInkRecognition.getClient(DigitalInkRecognizerOptions.builder(model).build()) }
    private val modelManager by lazy { RemoteModelManager.getInstance() }
    private val recognitionRunner = LatestOnlyTaskRunner<List<String>>(
        ThreadPoolUtils.newSingletonExecutor("HandwritingMlKit")
    )
    private val readinessLock = Any()

    @Volatile
    private var readinessTask: Task<Void>? = null

    private val downloadNoticeShown = AtomicBoolean()
    private val readyNoticeShown = AtomicBoolean()
    private val failureNoticeShown = AtomicBoolean()

    override val engineName: String = "ML_KIT"

    override fun prepare() {
        ensureModelReady()
    }

    override fun recognize(
        strokes: List<List<InkPoint>>,
        canvasWidth: Int,
        canvasHeight: Int,
        preContext: String,
        onResult: (List<String>) -> Unit
    ) {
        // toList gives each stroke its own list, so the caller can keep changing its strokes while
        // the background work runs.
        val snapshot = strokes.map { stroke -> stroke.toList() }
        // Also true for no strokes at all; the empty result still goes through the runner, so it
        // is delivered in order with other results and skips waiting for the model.
        if (snapshot.all { it.isEmpty() }) {
            recognitionRunner.submit(
                compute = { emptyList() },
                onResult = onResult
            )
            return
        }
        recognitionRunner.submit(
            compute = {
                runCatching {
                    // Blocks the executor thread until the model is present; a failed download
                    // throws here and is caught below.
                    Tasks.await(ensureModelReady())
                    val ink = buildInk(snapshot)
                    val context = RecognitionContext.builder()
                        .setWritingArea(
                            WritingArea(
                                canvasWidth.coerceAtLeast(1),
                                canvasHeight.coerceAtLeast(1)
                            )
                        )
                        .setPreContext(preContext.takeLast(MAX_PRE_CONTEXT_CODE_UNITS))
                        .build()
                    val result = Tasks.await(recognizer.recognize(ink, context))
                    result.candidates.map { it.text }
                }.onFailure { throwable ->
                    Log.e(TAG, "ML Kit handwriting recognition failed", throwable)
                    showFailureOnce()
                }.getOrDefault(emptyList())
            },
            onResult = onResult
        )
    }

    // Reuses a pending or successful readiness task; otherwise checks the model and downloads it if missing.
    private fun ensureModelReady(): Task<Void> = synchronized(readinessLock) {
        // Null, cancelled or completed-but-failed tasks fall through to a fresh check; a
        // still-running task is shared by every caller.
        readinessTask?.takeIf { task ->
            !task.isCanceled && (!task.isComplete || task.isSuccessful)
        } ?: modelManager.isModelDownloaded(model).continueWithTask { task ->
            if (task.isSuccessful && task.result == true) {
                Tasks.forResult(null)
            } else {
                if (downloadNoticeShown.compareAndSet(false, true)) {
                    showToast(R.string.handwriting_ml_model_downloading)
                }
                // Default conditions set no Wi-Fi or charging requirement.
                modelManager.download(model, DownloadConditions.Builder().build())
            }
        }.also { task ->
            readinessTask = task
            task.addOnSuccessListener {
                Log.i(TAG, "ML Kit handwriting model ready: $LANGUAGE_TAG")
                // Allows the failure toast to appear again if a later attempt fails.
                failureNoticeShown.set(false)
                // The ready toast appears only after a download toast, and only once.
                if (downloadNoticeShown.get() && readyNoticeShown.compareAndSet(false, true)) {
                    showToast(R.string.handwriting_ml_model_ready)
                }
            }.addOnFailureListener { throwable ->
                synchronized(readinessLock) {
                    // The identity check keeps a newer task from being cleared by an older task's
                    // failure.
                    if (readinessTask === task) readinessTask = null
                }
                Log.e(TAG, "ML Kit handwriting model download failed", throwable)
                showFailureOnce()
            }
        }
    }

    private fun buildInk(strokes: List<List<InkPoint>>): Ink {
        val builder = Ink.builder()
        // Starting at 0 makes a missing first timestamp become 1.
        var latestTimestamp = 0L
        strokes.filter { it.isNotEmpty() }.forEach { points ->
            val strokeBuilder = Ink.Stroke.builder()
            points.forEach { point ->
                // Timestamps must strictly increase across the whole ink.
                val timestamp = point.timestampMillis
                    ?.takeIf { it > latestTimestamp }
                    ?: (latestTimestamp + 1L)
                latestTimestamp = timestamp
                strokeBuilder.addPoint(Ink.Point.create(point.x, point.y, timestamp))
            }
            builder.addStroke(strokeBuilder.build())
        }
        return builder.build()
    }

    private fun showFailureOnce() {
        if (failureNoticeShown.compareAndSet(false, true)) {
            showToast(R.string.handwriting_ml_model_failed)
        }
    }

    private fun showToast(messageRes: Int) {
        // Toasts must be created on the main looper, while callers here may run on background
        // threads.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(Launcher.instance.context, messageRes, Toast.LENGTH_LONG).show()
        }
    }
}
