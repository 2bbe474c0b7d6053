/*
 * Writes the files of one recognition run into a single output folder under the app's files
 * directory, but only in debug builds: request metadata, screenshots, the OCR input image, avatar
 * bytes and recognition JSON. A run opens with beginAdbCommand, beginReplay or beginCapture, each
 * of which first deletes the previous run's files and then sets the status file. Write calls made
 * during the run add images and JSON, and completeRecognition or completeReplay then merges
 * timings and panel data into the OCR result before setting the status to complete. fail can
 * record an error at any point, and every write goes through writeText or writeBitmap, which
 * create the folder when it is missing.
 */
package com.valmetia.imemodule.communication.debug

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.view.View
import com.valmetia.imemodule.BuildConfig
import com.valmetia.imemodule.communication.capture.CommunicationCaptureRequest
import com.valmetia.imemodule.communication.model.ParsedChat
import com.valmetia.imemodule.communication.model.RecognitionQuality
import com.valmetia.imemodule.communication.model.VisualRegionType
import com.valmetia.imemodule.communication.ocr.OcrDocument
import com.valmetia.imemodule.communication.ui.RecognitionPanelModel
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

internal class CommunicationDebugExporter(context: Context) {
    /**
     * Parent folder. The replay input image is read from here, not from the output folder, so
     * resetOutputDir never deletes it.
     */
    private val communicationDebugDir = File(context.filesDir, RELATIVE_DEBUG_DIR)
    /**
     * Every artifact of the current run lands here, and each begin call overwrites it.
     */
    private val outputDir = File(context.filesDir, RELATIVE_OUTPUT_DIR)

    /**
     * Each public instance method returns at once when this is false, so release builds never
     * touch the file system here.
     */
    val enabled: Boolean
        get() = BuildConfig.DEBUG

    /**
     * Starts a run with no request metadata. It only clears old output and marks the status as
     * requested.
     */
    fun beginAdbCommand() {
        if (!enabled) return
        resetOutputDir()
        writeText(STATUS_FILE, STATUS_REQUESTED)
    }

    /**
     * Returns the decoded replay image, or null when the exporter is disabled or the image is
     * missing or undecodable. In the missing and undecodable cases, fail has already recorded the
     * error. The request file is written before the input is checked, so a failed replay still
     * shows what was attempted.
     */
    fun beginReplay(): Bitmap? {
        if (!enabled) return null
        resetOutputDir()
        writeText(STATUS_FILE, STATUS_REPLAYING)
        val requestJson = JSONObject()
            .put("mode", "REPLAY")
            .put("input", REPLAY_INPUT_FILE)
            .toString(2)
        writeText(REQUEST_FILE, requestJson)
        val input = File(communicationDebugDir, REPLAY_INPUT_FILE)
        if (!input.isFile) {
            fail("回放输入不存在：$REPLAY_INPUT_FILE")
            return null
        }
        // BitmapFactory.decodeFile returns null instead of throwing for an unreadable file, so
        // null is both the signal for fail and the return value.
        return BitmapFactory.decodeFile(input.absolutePath).also { decoded ->
            if (decoded == null) fail("回放输入不是可解码的图片：$REPLAY_INPUT_FILE")
        }
    }

    /**
     * Clears the previous run, records the capture request as JSON, then saves the part of the
     * given view that is visible on screen.
     */
    fun beginCapture(request: CommunicationCaptureRequest, imeView: View?) {
        if (!enabled) return
        resetOutputDir()
        writeText(STATUS_FILE, STATUS_CAPTURING)
        val requestJson = JSONObject()
            .put("requestId", request.requestId)
            .put("sourcePackage", request.sourcePackage)
            .put("screenWidth", request.screenWidth)
            .put("screenHeight", request.screenHeight)
            .put("contentTopOnScreen", request.contentTopOnScreen)
            .put("imeTopOnScreen", request.imeTopOnScreen)
            .put("rotation", request.rotation)
            .put("startedAtElapsedRealtimeMs", request.startedAtElapsedRealtimeMs)
            .toString(2)
        writeText(REQUEST_FILE, requestJson)

        // Zero-size views are skipped, because Bitmap.createBitmap rejects zero dimensions and
        // coerceIn below would get an empty range.
        if (imeView != null && imeView.width > 0 && imeView.height > 0) {
            val rendered = Bitmap.createBitmap(imeView.width, imeView.height, Bitmap.Config.ARGB_8888)
            try {
                imeView.draw(Canvas(rendered))
                // The visible keyboard is taken as the rows from imeTopOnScreen to the bottom of
                // the screen, clamped to at least 1 row and at most the rendered height. Example:
                // screenHeight 2400, imeTopOnScreen 1600 and a 1000-px view give 800 rows starting
                // at row 200. If imeTopOnScreen is at or below the screen bottom, one row is kept.
                val actualImeHeight = (
                    request.screenHeight - request.imeTopOnScreen
                    ).coerceIn(1, rendered.height)
                // The visible part is taken to be anchored to the bottom of the rendered view, so
                // the crop starts this many rows down.
                val topOnRenderedSurface = rendered.height - actualImeHeight
                val visibleIme = Bitmap.createBitmap(
                    rendered,
                    0,
                    topOnRenderedSurface,
                    rendered.width,
                    actualImeHeight
                )
                try {
                    writeBitmap(IME_SCREENSHOT_FILE, visibleIme)
                } finally {
                    // The identity check avoids recycling the same bitmap twice if createBitmap
                    // hands back its source. The outer finally recycles rendered either way.
                    if (visibleIme !== rendered) visibleIme.recycle()
                }
            } finally {
                rendered.recycle()
            }
        }
    }

    fun writeAssistantScreenshot(bitmap: Bitmap) {
        if (!enabled) return
        writeBitmap(ASSISTANT_SCREENSHOT_FILE, bitmap)
    }

    /**
     * Stores the exact image given to OCR, so recognition can be compared against its input.
     */
    fun writeOcrInput(bitmap: Bitmap) {
        if (!enabled) return
        writeBitmap(OCR_INPUT_FILE, bitmap)
    }

    /**
     * A null array writes nothing, and any avatar file from the previous run was already deleted
     * by the reset.
     */
    fun writeAvatar(bytes: ByteArray?) {
        if (!enabled || bytes == null) return
        outputDir.mkdirs()
        File(outputDir, AVATAR_FILE).writeBytes(bytes)
    }

    /**
     * Writes the main result file. completeRecognition and completeReplay later read this same
     * file back and extend it, so it must be written before either is called.
     */
    fun writeRecognition(
        document: OcrDocument,
        parsed: ParsedChat,
        quality: RecognitionQuality
    ) {
        if (!enabled) return
        writeText(
            OCR_RESULT_FILE,
            recognitionJson(document, parsed, quality).toString(2)
        )
    }

    /**
     * Same JSON as writeRecognition, but in a separate file that later completion steps neither
     * read nor alter.
     */
    fun writeFirstFrameRecognition(
        document: OcrDocument,
        parsed: ParsedChat,
        quality: RecognitionQuality
    ) {
        if (!enabled) return
        writeText(
            FIRST_FRAME_RESULT_FILE,
            recognitionJson(document, parsed, quality).toString(2)
        )
    }

    /**
     * Builds one JSON snapshot of OCR lines, parsed messages, optional visual evidence and
     * quality. Bounds are written as left/top/right/bottom objects in every section.
     */
    private fun recognitionJson(
        document: OcrDocument,
        parsed: ParsedChat,
        quality: RecognitionQuality
    ): JSONObject {

        val lines = JSONArray()
        document.lines.forEach { line ->
            lines.put(
                JSONObject()
                    .put("text", line.text)
                    .put("confidence", line.confidence)
                    .put("directionHint", line.directionHint.name)
                    .put(
                        "bounds",
                        JSONObject()
                            .put("left", line.bounds.left)
                            .put("top", line.bounds.top)
                            .put("right", line.bounds.right)
                            .put("bottom", line.bounds.bottom)
                    )
            )
        }
        val messages = JSONArray()
        parsed.messages.forEach { message ->
            messages.put(
                JSONObject()
                    .put("direction", message.direction.name)
                    .put("text", message.text)
                    .put("confidence", message.confidence)
                    .put(
                        "bounds",
                        JSONObject()
                            .put("left", message.box.left)
                            .put("top", message.box.top)
                            .put("right", message.box.right)
                            .put("bottom", message.box.bottom)
                    )
            )
        }
        val parsedJson = JSONObject()
            .put("peerNickname", parsed.peerNickname ?: JSONObject.NULL)
            .put("nicknameConfidence", parsed.nicknameConfidence)
            .put("pageSupported", parsed.pageSupported)
            .put("pageOccluded", parsed.pageOccluded)
            .put("avatarDetectionConfidence", parsed.avatarDetectionConfidence)
            .put(
                "hintedMessageFraction",
                parsed.hintedMessageFraction
            )
            .put("parserVersion", parsed.parserVersion)
            .put("droppedUncertainCount", parsed.droppedUncertainCount)
            .put("messages", messages)
        // Absent visual evidence becomes a JSON null under visualEvidence, not a missing key.
        val evidence = document.visualEvidence?.let { visual ->
            val regions = JSONArray()
            // Regions are emitted grouped by type, in enum declaration order, instead of in the
            // order they were detected.
            VisualRegionType.entries.forEach { type ->
                visual.regionsOf(type).forEach { region ->
                    regions.put(
                        JSONObject()
                            .put("type", region.type.name)
                            .put("confidence", region.confidence)
                            .put(
                                "bounds",
                                JSONObject()
                                    .put("left", region.box.left)
                                    .put("top", region.box.top)
                                    .put("right", region.box.right)
                                    .put("bottom", region.box.bottom)
                            )
                    )
                }
            }
            JSONObject()
                .put(
                    "contentBounds",
                    JSONObject()
                        .put("left", visual.contentBox.left)
                        .put("top", visual.contentBox.top)
                        .put("right", visual.contentBox.right)
                        .put("bottom", visual.contentBox.bottom)
                )
                .put("pageOccluded", visual.pageOccluded)
                .put("regions", regions)
        }
        return JSONObject()
            .put("imageWidth", document.width)
            .put("imageHeight", document.height)
            .put("elapsedMs", document.elapsedMs)
            .put("ocrLines", lines)
            .put("parsed", parsedJson)
            .put("visualEvidence", evidence ?: JSONObject.NULL)
            .put(
                "quality",
                JSONObject()
                    .put("score", quality.score)
                    .put("persistenceAllowed", quality.persistenceAllowed)
                    .put("reasons", JSONArray(quality.reasons))
            )
    }

    /**
     * Ends a live recognition run. If the result file exists, it is read back and the timings and
     * panel objects are added or replaced. If the file is missing, the status is still set to
     * complete with no timings recorded anywhere, and no error is raised.
     */
    fun completeRecognition(
        captureMs: Long,
        cropMs: Long,
        debugExportMs: Long,
        ocrMs: Long,
        resultReadyMs: Long,
        firstFrameMs: Long,
        totalMs: Long,
        rawTotalMs: Long,
        panelModel: RecognitionPanelModel
    ) {
        if (!enabled) return
        val resultFile = File(outputDir, OCR_RESULT_FILE)
        if (resultFile.exists()) {
            // Reading back the pretty-printed file keeps every field written by writeRecognition;
            // put then overwrites only the timings and panel keys.
            val root = JSONObject(resultFile.readText(Charsets.UTF_8))
            root
                .put(
                    "timings",
                    JSONObject()
                        .put("captureMs", captureMs)
                        .put("cropMs", cropMs)
                        .put("debugExportMs", debugExportMs)
                        .put("ocrMs", ocrMs)
                        .put("resultReadyMs", resultReadyMs)
                        .put("firstFrameMs", firstFrameMs)
                        .put("totalMs", totalMs)
                        .put("rawTotalMs", rawTotalMs)
                )
                .put(
                    "panel",
                    JSONObject()
                        .put("peerName", panelModel.peerName)
                        .put("userId", panelModel.userId ?: JSONObject.NULL)
                        .put("persisted", panelModel.persisted)
                )
            writeText(OCR_RESULT_FILE, root.toString(2))
        }
        writeText(STATUS_FILE, STATUS_COMPLETE)
    }

    /**
     * Ends a replay run. Unlike completeRecognition, a missing result file counts as an error, and
     * the status is not set to complete.
     */
    fun completeReplay(elapsedMs: Long, panelModel: RecognitionPanelModel) {
        if (!enabled) return
        val resultFile = File(outputDir, OCR_RESULT_FILE)
        if (!resultFile.exists()) {
            fail("回放未生成 OCR 结果")
            return
        }
        val root = JSONObject(resultFile.readText(Charsets.UTF_8))
        root
            .put(
                "replay",
                JSONObject()
                    .put("elapsedMs", elapsedMs)
                    .put("persistenceDisabled", true)
            )
            .put(
                "panel",
                JSONObject()
                    .put("peerName", panelModel.peerName)
                    .put("userId", JSONObject.NULL)
                    .put("persisted", false)
            )
        writeText(OCR_RESULT_FILE, root.toString(2))
        writeText(STATUS_FILE, STATUS_COMPLETE)
    }

    /**
     * Writes the message in full to the error file and also after the ERROR prefix in the status
     * file, so polling the status alone reveals the cause. A later call with a different message
     * overwrites both files.
     */
    fun fail(message: String) {
        if (!enabled) return
        outputDir.mkdirs()
        writeText(ERROR_FILE, message)
        writeText(STATUS_FILE, "$STATUS_ERROR:$message")
    }

    /**
     * Deletes only the files named in OUTPUT_FILES. Any other file in the folder survives between
     * runs, and deleting a file that does not exist is a no-op.
     */
    private fun resetOutputDir() {
        outputDir.mkdirs()
        OUTPUT_FILES.forEach { name -> File(outputDir, name).delete() }
    }

    private fun writeText(name: String, content: String) {
        outputDir.mkdirs()
        File(outputDir, name).writeText(content, Charsets.UTF_8)
    }

    /**
     * For PNG the quality argument is ignored, because the format is lossless. A false return from
     * compress throws IllegalStateException after the stream is closed by use.
     */
    private fun writeBitmap(name: String, bitmap: Bitmap) {
        outputDir.mkdirs()
        FileOutputStream(File(outputDir, name)).use { output ->
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                "Unable to encode $name"
            }
        }
    }

    companion object {
        const val RELATIVE_DEBUG_DIR = "communication-debug"
        /**
         * Built from the parent name, so the output folder always sits inside the folder that
         * holds the replay input.
         */
        const val RELATIVE_OUTPUT_DIR = "$RELATIVE_DEBUG_DIR/latest"
        const val REPLAY_INPUT_FILE = "replay-input.png"
        const val REQUEST_FILE = "request.json"
        const val STATUS_FILE = "status.txt"
        const val STATUS_REQUESTED = "REQUESTED"
        const val STATUS_CAPTURING = "CAPTURING"
        const val STATUS_REPLAYING = "REPLAYING"
        const val STATUS_COMPLETE = "COMPLETE"
        const val STATUS_ERROR = "ERROR"
        const val IME_SCREENSHOT_FILE = "ime.png"
        const val ASSISTANT_SCREENSHOT_FILE = "assistant-full-screen.png"
        const val OCR_INPUT_FILE = "ocr-input.png"
        const val AVATAR_FILE = "avatar.png"
        const val FIRST_FRAME_RESULT_FILE = "first-frame-result.json"
        const val OCR_RESULT_FILE = "ocr-result.json"
        const val ERROR_FILE = "error.txt"

        /**
         * Action string formed as packageName followed by .action.COMMUNICATION_DEBUG_CAPTURE, so
         * each package gets its own action name.
         */
        fun captureAction(packageName: String): String {
            return "$packageName.action.COMMUNICATION_DEBUG_CAPTURE"
        }

        fun replayAction(packageName: String): String {
            return "$packageName.action.COMMUNICATION_DEBUG_REPLAY"
        }

        /**
         * Must list every file written by this class, otherwise a stale copy from an earlier run
         * could survive a reset and be mistaken for current output.
         */
        private val OUTPUT_FILES = listOf(
            STATUS_FILE,
            REQUEST_FILE,
            IME_SCREENSHOT_FILE,
            ASSISTANT_SCREENSHOT_FILE,
            OCR_INPUT_FILE,
            AVATAR_FILE,
            FIRST_FRAME_RESULT_FILE,
            OCR_RESULT_FILE,
            ERROR_FILE
        )
    }
}
