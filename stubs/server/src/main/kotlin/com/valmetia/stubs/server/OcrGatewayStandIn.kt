/*
 * Stands in for the OCR gateway behind communication/ocr/VolcengineOcrEngine
 * (POST /ocr/v1/general on ocr-gateway.example). The text is read by Debian's tesseract-ocr with
 * its chi_sim data: the uploaded screenshot is made black and white (so text on coloured bubbles
 * reads like text on white, grey text such as time labels stays, and pictures such as avatars are
 * dropped), its title band and each band of text rows (a bubble, a line on the page) is read
 * apart, tesseract's words are joined into its lines, and each line comes back with its box and
 * mean confidence in the engine's shape:
 * {"code": 0, "message": "ok", "data": {"line_texts": [..], "line_rects": [{x, y, width, height}],
 * "line_probs": [0..1]}}. A request without a session token that the sign-in stand-in
 * (AuthStandIn) issued is answered with HTTP 401.
 */
package com.valmetia.stubs.server

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.mockwebserver.MockResponse

internal fun registerOcrGateway(router: StubRouter, auth: AuthStandIn) {
    router.post("/ocr/v1/general") { request ->
        if (!auth.isSignedIn(request)) {
            jsonResponse(buildJsonObject { put("code", 401); put("message", "未登录") }, 401)
        } else {
            val body = Json.parseToJsonElement(request.body.readUtf8()).jsonObject
            val image = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(body.getValue("image_base64").jsonPrimitive.content)))
            ocrResponse(recognize(image))
        }
    }
}

private class OcrWord(val left: Int, val top: Int, val width: Int, val height: Int, val confidence: Float, val text: String)

private fun ocrResponse(lines: List<List<OcrWord>>): MockResponse = jsonResponse(buildJsonObject {
    put("code", 0)
    put("message", "ok")
    putJsonObject("data") {
        putJsonArray("line_texts") { lines.forEach { add(JsonPrimitive(lineText(it))) } }
        putJsonArray("line_rects") {
            lines.forEach { words ->
                val left = words.minOf { it.left }
                val top = words.minOf { it.top }
                addJsonObject {
                    put("x", left)
                    put("y", top)
                    put("width", words.maxOf { it.left + it.width } - left)
                    put("height", words.maxOf { it.top + it.height } - top)
                }
            }
        }
        putJsonArray("line_probs") { lines.forEach { words -> add(JsonPrimitive(words.map { it.confidence }.average() / 100.0)) } }
    }
})

/** Words are joined as written: no space between Chinese characters, one between Latin words or numbers. */
private fun lineText(words: List<OcrWord>): String = words.fold("") { text, word ->
    if (text.isNotEmpty() && text.last().isLetterOrDigit() && text.last().code < 0x80 &&
        word.text.first().isLetterOrDigit() && word.text.first().code < 0x80
    ) "$text ${word.text}" else text + word.text
}

/**
 * tesseract's lines (its words, left to right), top to bottom. The title band (the top 12%, as the
 * program's chat layout takes it) is read apart as one line, at a threshold that keeps the title's
 * thin strokes on the bar's light grey; below it, each band of rows with text (a bubble, a line of
 * a page) is read apart as a block, so that a short bubble is not lost beside the others.
 */
private fun recognize(image: BufferedImage): List<List<OcrWord>> {
    val band = image.height * 12 / 100
    val chat = image.getSubimage(0, band, image.width, image.height - band)
    val body = blackAndWhite(chat, TEXT_LUMINANCE, outsidePictures(chat, TEXT_LUMINANCE, image.width / 64))
    val words = tesseract(blackAndWhite(image.getSubimage(0, 0, image.width, band), 200), "7", 0) +
        textRows(body).flatMap { (top, bottom) -> tesseract(body.getSubimage(0, top, body.width, bottom - top), "6", band + top) }
    // Pictures (avatars) read as a big "character": a word at least twice the usual text height
    // in both width and height is not text.
    val usualHeight = words.map { it.second.height }.sorted().let { if (it.isEmpty()) 0 else it[it.size / 2] }
    return words.filterNot { (_, word) -> word.width >= usualHeight * 2 && word.height >= usualHeight * 2 }
        .groupBy({ it.first }, { it.second })
        .values
        .flatMap { line -> splitAtGaps(line.sortedBy { it.left }, usualHeight * 2) }
        .sortedWith(compareBy<List<OcrWord>> { line -> line.minOf { it.top } }.thenBy { line -> line.minOf { it.left } })
}

/**
 * Below the title, what is at most this bright is text: black words and grey ones (names above a
 * group's bubbles, time labels); the chat's background, its bubbles and light avatar colours are brighter.
 */
private const val TEXT_LUMINANCE = 180

/** tesseract's words in [image] (page segmentation mode [psm]), keyed by their line, moved down by [top]. */
private fun tesseract(image: BufferedImage, psm: String, top: Int): List<Pair<String, OcrWord>> {
    val input = File.createTempFile("ocr-", ".png")
    try {
        ImageIO.write(image, "png", input)
        val process = ProcessBuilder("tesseract", input.absolutePath, "stdout", "-l", "chi_sim", "--psm", psm, "tsv")
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .apply { environment()["OMP_THREAD_LIMIT"] = "1" }
            .start()
        val tsv = process.inputStream.bufferedReader().readText()
        check(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0) { "tesseract failed" }
        // Columns: level page block par line word left top width height conf text; words are level 5.
        return tsv.lineSequence().drop(1).map { it.split('\t') }
            .filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }
            .map { "$top ${it[2]} ${it[3]} ${it[4]}" to OcrWord(it[6].toInt(), it[7].toInt() + top, it[8].toInt(), it[9].toInt(), it[10].toFloat().coerceAtLeast(0f), it[11].trim()) }
            .toList()
    } finally {
        input.delete()
    }
}

/** The bands of [image]'s rows that hold black, with a margin around each; bands closer than two margins are one. */
private fun textRows(image: BufferedImage): List<Pair<Int, Int>> {
    val margin = image.width / 80
    val inked = (0 until image.height).filter { y -> (0 until image.width).any { x -> image.raster.getSample(x, y, 0) == 0 } }
    return inked.fold(mutableListOf<IntArray>()) { rows, y ->
        val last = rows.lastOrNull()
        if (last != null && y - last[1] <= 2 * margin) last[1] = y else rows += intArrayOf(y, y)
        rows
    }.map { (top, bottom) -> (top - margin).coerceAtLeast(0) to (bottom + 1 + margin).coerceAtMost(image.height) }
}

/** tesseract runs a row of text across the screen into one line; a wide gap starts another. */
private fun splitAtGaps(line: List<OcrWord>, gap: Int): List<List<OcrWord>> = line.fold(mutableListOf<MutableList<OcrWord>>()) { parts, word ->
    val last = parts.lastOrNull()?.last()
    if (last == null || word.left - (last.left + last.width) > gap) parts += mutableListOf(word) else parts.last() += word
    parts
}

/** Pixels at most [threshold] bright are black, the rest white; with [text], only where it is true may a pixel be black. */
private fun blackAndWhite(image: BufferedImage, threshold: Int, text: BooleanArray? = null): BufferedImage {
    val result = BufferedImage(image.width, image.height, BufferedImage.TYPE_BYTE_GRAY)
    for (y in 0 until image.height) {
        for (x in 0 until image.width) {
            val dark = luminance(image.getRGB(x, y)) <= threshold && (text == null || text[y * image.width + x])
            result.raster.setSample(x, y, 0, if (dark) 0 else 255)
        }
    }
    return result
}

private fun luminance(rgb: Int): Int = ((rgb shr 16 and 0xff) * 299 + (rgb shr 8 and 0xff) * 587 + (rgb and 0xff) * 114) / 1000

/**
 * Where [image] may hold text: all but its pictures (avatars). A picture is a block of dark pixels (at
 * most [threshold] bright), whatever their colours, [side] pixels square or more; text's strokes are thinner.
 */
private fun outsidePictures(image: BufferedImage, threshold: Int, side: Int): BooleanArray {
    val width = image.width
    // The dark pixels above and left of each corner (x, y), for the corners of width + 1 columns.
    val dark = IntArray((width + 1) * (image.height + 1))
    for (y in 0 until image.height) {
        for (x in 0 until width) {
            val corner = (y + 1) * (width + 1) + x + 1
            dark[corner] = (if (luminance(image.getRGB(x, y)) <= threshold) 1 else 0) + dark[corner - 1] + dark[corner - width - 1] - dark[corner - width - 2]
        }
    }
    val outside = BooleanArray(width * image.height) { true }
    for (top in 0..image.height - side) {
        for (left in 0..width - side) {
            val above = top * (width + 1) + left
            val below = above + side * (width + 1)
            if (dark[below + side] - dark[below] - dark[above + side] + dark[above] < side * side) continue
            for (y in top until top + side) outside.fill(false, y * width + left, y * width + left + side)
        }
    }
    return outside
}
