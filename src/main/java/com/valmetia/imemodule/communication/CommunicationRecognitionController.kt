/*
 * Turns a chat screenshot into a panel model for the recognition UI. OCR lines become normalized
 * text blocks, and a blank result ends early as an error. Otherwise the blocks are parsed, an
 * avatar is cropped from the same bitmap, and the evaluated quality decides whether the result is
 * merged into conversation history. Debug output and history merging run on the IO dispatcher. The
 * OCR engine is built lazily on first use of warmUp, recognize or close, and close releases it.
 */
package com.valmetia.imemodule.communication

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.valmetia.imemodule.BuildConfig
import com.valmetia.imemodule.auth.AuthSessionStore
import com.valmetia.imemodule.communication.debug.CommunicationDebugExporter
import com.valmetia.imemodule.communication.identity.AvatarIdentityExtractor
import com.valmetia.imemodule.communication.model.IntBox
import com.valmetia.imemodule.communication.model.MessageDirection
import com.valmetia.imemodule.communication.model.OcrTextBlock
import com.valmetia.imemodule.communication.model.RecognizedMessage
import com.valmetia.imemodule.communication.ocr.OcrDocument
import com.valmetia.imemodule.communication.ocr.OcrEngine
import com.valmetia.imemodule.communication.ocr.VolcengineOcrEngine
import com.valmetia.imemodule.communication.ocr.VolcengineOcrTimingListener
import com.valmetia.imemodule.communication.parser.RawOcrContextPolicy
import com.valmetia.imemodule.communication.parser.RecognitionQualityEvaluator
import com.valmetia.imemodule.communication.parser.WeChat1v1ChatParser
import com.valmetia.imemodule.communication.storage.ConversationHistoryStore
import com.valmetia.imemodule.communication.ui.RecognitionPanelModel
import com.valmetia.imemodule.communication.ui.RecognitionPanelStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A null ocrEngine argument makes the controller build its own engine; debugExporter stays
 * optional and every use of it is a safe call.
 */
internal class CommunicationRecognitionController(
    context: Context,
    ocrEngine: OcrEngine? = null,
    private val historyStore: ConversationHistoryStore = ConversationHistoryStore(context),
    private val debugExporter: CommunicationDebugExporter? = null,
    ocrTimingListener: VolcengineOcrTimingListener? = null
) {
    /**
     * The delegate defers engine construction until first access, so constructing the controller
     * builds no engine or session store.
     */
    private val ocrEngine: OcrEngine by lazy {
        ocrEngine ?: defaultOcrEngine(context, ocrTimingListener)
    }

    suspend fun warmUp() {
        ocrEngine.warmUp()
    }

    /**
     * persistResult only controls the history merge; debug export and the first-frame debug write
     * always run on this path.
     */
    suspend fun recognize(
        bitmap: Bitmap,
        persistResult: Boolean = true
    ): RecognitionPanelModel {
        // A failed Result returns from recognize here with an ERROR model, so buildModel only sees
        // successful OCR documents.
        val ocr = ocrEngine.recognize(bitmap).getOrElse { error ->
            val message = "OCR 识别失败：${error.message ?: "未知错误"}"
            debugExporter?.fail(message)
            return RecognitionPanelModel(
                status = RecognitionPanelStatus.ERROR,
                error = message
            )
        }
        return buildModel(
            document = ocr,
            bitmap = bitmap,
            persistHistory = persistResult,
            exportDebug = true,
            writeFirstFrameDebug = true
        )
    }

    private suspend fun buildModel(
        document: OcrDocument,
        bitmap: Bitmap,
        persistHistory: Boolean,
        exportDebug: Boolean,
        writeFirstFrameDebug: Boolean
    ): RecognitionPanelModel {
        // OCR confidence arrives as a percentage; blocks expect 0..1
        val blocks = document.lines.map {
            // For example a line with confidence 87 becomes 0.87, while 120 clamps to 1.0 and a
            // negative value to 0.
            OcrTextBlock(
                box = IntBox(it.bounds.left, it.bounds.top, it.bounds.right, it.bounds.bottom),
                text = it.text,
                confidence = (it.confidence / 100f).coerceIn(0f, 1f),
                directionHint = it.directionHint
            )
        }
        val rawOcrText = RawOcrContextPolicy.text(blocks)
        // A blank context text means nothing usable was read, so parsing and avatar extraction are
        // skipped while the OCR elapsed time is still reported.
        if (rawOcrText.isBlank()) {
            return RecognitionPanelModel(
                status = RecognitionPanelStatus.ERROR,
                error = "当前截图未识别到文字，请调整页面后重试",
                ocrElapsedMs = document.elapsedMs,
                rawOcrText = rawOcrText
            )
        }
        val recognition = WeChat1v1ChatParser.parse(
            imageWidth = document.width,
            imageHeight = document.height,
            blocks = blocks,
            visualEvidence = document.visualEvidence
        )
        // The crop box comes from the parse result; avatar may be null, and whether it is present
        // feeds the quality evaluation.
        val avatar = AvatarIdentityExtractor.extract(bitmap, recognition.recommendedAvatarCropBox)
        val quality = RecognitionQualityEvaluator.evaluate(recognition, avatar != null)
        if (exportDebug) {
            withContext(Dispatchers.IO) {
                // writeAvatar receives null bytes when no avatar was extracted.
                debugExporter?.writeAvatar(avatar?.bytes)
                debugExporter?.writeRecognition(document, recognition, quality)
            }
        }
        if (writeFirstFrameDebug) {
            withContext(Dispatchers.IO) {
                debugExporter?.writeFirstFrameRecognition(document, recognition, quality)
            }
        }

        // A result whose quality forbids persistence, or a caller that opted out, skips the merge.
        // The messages are then raw OCR lines rather than parsed messages, and the warning appears
        // only when persistence was requested but refused by quality.
        if (!quality.persistenceAllowed || !persistHistory) {
            return RecognitionPanelModel(
                status = RecognitionPanelStatus.SUCCESS,
                recognitionConfidence = quality.score,
                persisted = false,
                ocrElapsedMs = document.elapsedMs,
                currentMessages = rawOcrText.lines(),
                warning = if (persistHistory) "已识别页面文字；联系人身份不确定，本次不自动归档" else null,
                rawOcrText = rawOcrText
            )
        }

        // Only this path sets persisted to true; the merged view, not the fresh recognition,
        // supplies the displayed messages.
        val view = withContext(Dispatchers.IO) {
            // merge takes the fresh recognition and avatar and returns a view holding both current
            // and previously saved messages.
            historyStore.merge(recognition, avatar)
        }
        return RecognitionPanelModel(
            status = RecognitionPanelStatus.SUCCESS,
            peerName = view.peerNickname,
            userId = view.userId,
            avatarBytes = view.avatarBytes,
            currentMessages = view.currentMessages.map(::displayMessage),
            savedMessages = view.previouslySavedMessages.map(::displayMessage),
            recognitionConfidence = quality.score,
            persisted = true,
            ocrElapsedMs = document.elapsedMs,
            rawOcrText = rawOcrText
        )
    }

    fun close() {
        // Because the engine is lazy, closing a controller that was never used still constructs
        // the engine before closing it.
        ocrEngine.close()
    }

    private fun displayMessage(message: RecognizedMessage): String {
        val speaker = when (message.direction) {
            MessageDirection.PEER -> "对方"
            MessageDirection.SELF -> "我"
            MessageDirection.UNKNOWN -> "未知"
        }
        // For example a SELF message "好的" renders as "我：好的", with a full-width colon.
        return "$speaker：${message.text}"
    }

    companion object {
        private const val TAG = "CommunicationRecognition"

        private fun defaultOcrEngine(
            context: Context,
            timingListener: VolcengineOcrTimingListener? = null
        ): OcrEngine {
            val sessionStore = AuthSessionStore(context)
            val debugAccessKey = "".trim()
            val debugSecretKey = "".trim()
            // Direct access requires a debug build and both keys non-empty after trimming; every
            // other case uses the proxied engine with a session token.
            val usesDebugDirectAccess = BuildConfig.DEBUG && debugAccessKey.isNotEmpty() && debugSecretKey.isNotEmpty()

            if (usesDebugDirectAccess) {
                Log.w(TAG, "using debug direct Volcengine OCR; credentials are embedded in this APK")
            } else {
                Log.i(TAG, "using server-proxied Volcengine OCR")
            }

            // Each provider is a lambda, so the token is read from the session store on every call
            // and is null when no session is saved; release builds get null debug keys regardless
            // of the local values.
            return VolcengineOcrEngine(
                baseUrl = { "https://ocr-gateway.example" },
                tokenProvider = { sessionStore.load()?.token },
                debugAccessKeyProvider = { if (BuildConfig.DEBUG) debugAccessKey else null },
                debugSecretKeyProvider = { if (BuildConfig.DEBUG) debugSecretKey else null },
                timingListener = timingListener
            )
        }
    }
}
