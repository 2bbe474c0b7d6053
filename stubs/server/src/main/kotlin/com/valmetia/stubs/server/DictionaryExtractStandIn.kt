/*
 * Stands in for the language model that voice/dictionary/DictionaryFileImportClient asks to pick
 * dictionary words out of an uploaded file (/zanbao/llm/dify-flow/dictionary-extract.json,
 * multipart, not encrypted). No model can be had here: the words are the file's own text, one per
 * line or separator.
 */
package com.valmetia.stubs.server

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.add
import okhttp3.MultipartReader

private val SEPARATORS = Regex("[\\r\\n\\t,，、;；]+")

internal fun registerDictionaryExtract(router: StubRouter) {
    router.post("/zanbao/llm/dify-flow/dictionary-extract.json") { request ->
        val boundary = request.getHeader("Content-Type").orEmpty().substringAfter("boundary=").trim('"')
        var fileText = ""
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val text = part.body.readUtf8()
                if (part.headers["Content-Disposition"].orEmpty().contains("name=\"file\"")) fileText = text
            }
        }
        val words = fileText.split(SEPARATORS).map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        jsonResponse(buildJsonObject {
            put("code", 0)
            put("msg", "ok")
            putJsonObject("data") { putJsonArray("items") { words.forEach { add(it) } } }
        })
    }
}
