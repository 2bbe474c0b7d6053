/*
 * Recognizes handwriting offline by lazily loading a model and a character-frequency table from
 * app assets, then running recognition on a single-thread executor. Each recognize call copies the
 * strokes and hands the work to LatestOnlyTaskRunner, which drops older pending snapshots.
 * onResult runs on the executor thread with the recognized characters, or with an empty list if
 * loading or recognition throws.
 */
package com.valmetia.inputmethod.handwriting

import android.util.Log
import com.valmetia.imemodule.application.Launcher
import com.valmetia.imemodule.utils.thread.ThreadPoolUtils
import kotlin.LazyThreadSafetyMode

/**
 * Bundled offline recognizer entry point.
 *
 * Recognizes handwriting with an app-local Hanzi Lookup model loaded from assets.
 */
object HanziLookupHandwritingBackend : HandwritingRecognitionBackend {
    private const val TAG = "HandwritingEngine"
    private const val MAX_CANDIDATES = 20
    private const val MODEL_ASSET = "handwriting/mmah.bin"
    private const val FREQUENCY_ASSET = "handwriting/character_frequency.bin"

    private val executor = ThreadPoolUtils.newSingletonExecutor(TAG)
    private val taskRunner = LatestOnlyTaskRunner<List<String>>(executor)
    /**
     * First access happens inside the compute block, so assets are read on the executor thread; if
     * loading throws, lazy stays uninitialized and the next recognition retries it.
     */
    private val recognizer: HanziLookupRecognizer by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val assets = Launcher.instance.context.assets
        // Both streams are closed by use whether load returns or throws.
        assets.open(MODEL_ASSET).use { model ->
            assets.open(FREQUENCY_ASSET).use { frequency ->
                HanziLookupRecognizer.load(model, frequency)
            }
        }.also { loaded ->
            Log.i(TAG, "Loaded offline handwriting model with ${loaded.characterCount} characters")
        }
    }

    override val engineName = "HANZI_LOOKUP"

    /**
     * Nothing to warm up here; the model loads lazily on first recognition.
     */
    override fun prepare() = Unit

    override fun recognize(
        strokes: List<List<InkPoint>>,
        canvasWidth: Int,
        canvasHeight: Int,
        preContext: String,
        onResult: (List<String>) -> Unit,
    ) {
        // Copying each stroke keeps later edits to the caller's lists from changing what the
        // worker thread recognizes.
        val snapshot = strokes.map { it.toList() }
        taskRunner.submit(
            compute = {
                runCatching {
                    recognizer.recognize(snapshot, canvasWidth, canvasHeight, MAX_CANDIDATES)
                        .map { it.hanzi.toString() }
                }.getOrElse { error ->
                    Log.e(TAG, "Offline handwriting recognition failed", error)
                    // A failure is reported to onResult like any result, so the caller still
                    // receives a callback.
                    emptyList()
                }
            },
            onResult = onResult,
        )
    }
}
