/*
 * Produces the JSON text sent as the opening session request. It holds a user id derived from the
 * session id, a fixed 16 kHz 16-bit mono PCM audio description and fixed recognition switches. A
 * corpus section takes its table names and hotwords from the options.
 */
package com.valmetia.imemodule.voice.protocol

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

internal object DoubaoAsrSessionConfig {
    fun build(
        sessionId: String,
        requestId: String,
        options: DoubaoAsrSessionOptions = DoubaoAsrSessionOptions()
    ): String {
        // Blank or whitespace-only table names fall back to the built-in defaults.
        val correctTableName = options.correctTableName.trim().ifEmpty { "word_replace_zanbao" }
        val boostingTableName = options.boostingTableName.trim().ifEmpty { "zanbao_words" }
        // Hotwords are trimmed, blanks are dropped and duplicates are removed in first-seen order,
        // so [" a ", "a", ""] becomes ["a"].
        val hotwords = options.hotwords
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        val config = buildJsonObject {
            putJsonObject("user") {
                put("uid", "android-$sessionId")
            }
            putJsonObject("audio") {
                put("format", "pcm")
                put("rate", 16000)
                put("bits", 16)
                put("channel", 1)
            }
            putJsonObject("request") {
                put("request_id", requestId)
                put("model_name", "bigmodel")
                put("show_utterances", true)
                put("enable_nonstream", true)
                put("enable_poi_fc", true)
                put("enable_itn", true)
                put("enable_ddc", true)
                put("enable_lid", true)
                putJsonObject("corpus") {
                    put("correct_table_name", correctTableName)
                    put("boosting_table_name", boostingTableName)
                    if (hotwords.isNotEmpty()) {
                        // The context is a nested JSON object serialized to a string rather than
                        // an object, and it is left out entirely when no hotwords remain; the
                        // single word a yields {"hotwords":[{"word":"a"}]}.
                        put("context", buildJsonObject {
                            putJsonArray("hotwords") {
                                hotwords.forEach { word ->
                                    addJsonObject {
                                        put("word", word)
                                    }
                                }
                            }
                        }.toString())
                    }
                }
            }
        }
        return Json.encodeToString(JsonObject.serializer(), config)
    }
}
