/*
 * Stands in for the expert catalog (keyboard.example /api/open/experts), the image CDN
 * (images.example) and the knowledge-generation model (knowledge.example /v1/chat-messages), none
 * of which can be had here. The catalog and the images are plain files kept beside this server
 * (resources/stand-ins: experts.json and one placeholder PNG per image name, a single solid
 * shape each). No model can be had either: the knowledge "model" builds its document from the
 * request's own text, its first line as the title.
 */
package com.valmetia.stubs.server

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

private fun standInFile(name: String): ByteArray? =
    StubRouter::class.java.getResourceAsStream("/stand-ins/$name")?.use { it.readBytes() }

internal fun registerExpertsAndKnowledge(router: StubRouter) {
    router.get("/api/open/experts") {
        MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(String(standInFile("experts.json")!!, Charsets.UTF_8))
    }
    // Every image path the program names ends in its file name; the placeholder of that name
    // answers it.
    for (path in listOf("/voice/android-images/20260910/", "/voice/expert-picker/20260918/")) {
        cdnFileNames().forEach { name ->
            router.get(path + name) {
                MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(standInFile("cdn/$name")!!))
            }
        }
    }
    router.post("/v1/chat-messages") { request ->
        val body = Json.parseToJsonElement(request.body.readUtf8()).jsonObject
        val query = body.getValue("query").jsonPrimitive.content.trim()
        val title = query.lineSequence().first().take(20)
        val events = listOf(
            buildJsonObject { put("event", "workflow_started") },
            message("# $title\n\n"),
            message(query),
            buildJsonObject { put("event", "message_end") },
        )
        MockResponse().setHeader("Content-Type", "text/event-stream")
            .setBody(events.joinToString("") { "data: $it\n\n" })
    }
}

private fun message(answer: String): JsonObject = buildJsonObject {
    put("event", "message")
    put("answer", answer)
}

private fun cdnFileNames(): List<String> =
    String(standInFile("cdn/index.txt")!!, Charsets.UTF_8).lines().filter(String::isNotBlank)
