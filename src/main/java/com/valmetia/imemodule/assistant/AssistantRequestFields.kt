/*
 * Turns an assistant request into the JSON inputs object and checks it as it goes. toInputs puts
 * the client time header in front of the query, adds an optional hint and screenshot reference,
 * and then checks the expert source. Any check that fails throws IllegalArgumentException while
 * the object is being built, so no inputs are returned.
 */
package com.valmetia.imemodule.assistant

import com.valmetia.imemodule.expert.CustomExpertPolicy
import java.util.TimeZone
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class AssistantRequestFields(
    val type: String,
    val expertId: String,
    val query: String,
    val profile: String,
    val instruction: String,
    val contextTruncated: Boolean = false,
    val expertSource: String = "catalog",
    val customPersona: String = "",
    val screenshotUploadFileId: String? = null,
    val capturedAtMillis: Long? = null,
    val hint: String = ""
) {
    /**
     * The defaults for nowMillis and timeZone come from the device. Tests can pass fixed values so
     * that the time header is stable.
     */
    fun toInputs(nowMillis: Long = System.currentTimeMillis(), timeZone: TimeZone = TimeZone.getDefault()): JsonObject = buildJsonObject {
        put("type", type); put("expertId", expertId)
        val timeContext = AssistantTimeContext.format(nowMillis, capturedAtMillis, timeZone)
        // The time header is never shortened; only the query is cut. For example, a 200-char
        // header leaves 4799 query chars, for 4999 in total. A header of 4999 chars or more leaves
        // a budget of 0, so the query is dropped.
        put("query", timeContext + query.take((4999 - timeContext.length).coerceAtLeast(0)))
        put("profile", profile)
        put("instruction", instruction)
        if (hint.isNotEmpty()) put("hint", hint)
        screenshotUploadFileId?.let {
            // The upload id must be 1 to 128 characters from letters, digits, underscore or
            // hyphen.
            require(Regex("[A-Za-z0-9_-]{1,128}").matches(it)) { "截图引用无效，请重新生成" }
            put("screenshot", buildJsonObject { put("type", "image"); put("transfer_method", "local_file"); put("upload_file_id", it) })
        }
        // A custom source needs an id that CustomExpertPolicy accepts and a non-blank persona of
        // at most 8000 counted characters. Any other source must be exactly "catalog", with an id
        // that does not start with "custom_".
        if (expertSource == "custom") {
            require(CustomExpertPolicy.isCustomId(expertId)) { "自定义助手 ID 无效" }
            require(customPersona.isNotBlank() && CustomExpertPolicy.characterCount(customPersona) <= 8000) { "自定义助手人设无效" }
            put("expertSource", expertSource); put("customPersona", customPersona)
        } else require(expertSource == "catalog" && !expertId.startsWith("custom_")) { "自定义助手数据未加载，请重试" }
    }
}
