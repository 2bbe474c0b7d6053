package com.valmetia.imemodule.expert

import com.valmetia.imemodule.BuildConfig
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches the public expert catalog from `<origin>/api/open/experts`: a JSON array of experts, or an
 * object holding it under `data`. [fetch] returns the parsed experts and the array's text, which
 * the repository caches and later reads back with [parseItems].
 */
class ExpertCatalogClient(
    private val origin: () -> String,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(15, TimeUnit.SECONDS)
        .connectTimeout(5, TimeUnit.SECONDS)
        .build(),
) {
    suspend fun fetch(): Pair<List<CommunicationExpert>, String> = withContext(Dispatchers.IO) {
        val request = ExpertCatalogTestAuth.apply(
            Request.Builder().url(origin().trimEnd('/') + "/api/open/experts").get().build(),
            BuildConfig.DEBUG,
            BuildConfig.EXPERT_CATALOG_TEST_PAT,
        )
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("专家列表加载失败（HTTP ${response.code}）")
            val root = Json.parseToJsonElement(response.body?.string().orEmpty())
            val items = (root as? JsonArray) ?: (root as? JsonObject)?.get("data")?.jsonArray
                ?: throw IOException("专家列表格式无效")
            val payload = items.toString()
            parseItems(payload) to payload
        }
    }

    companion object {
        fun parseItems(json: String): List<CommunicationExpert> =
            Json.parseToJsonElement(json).jsonArray.mapNotNull { element ->
                val item = element.jsonObject
                fun text(key: String) = item[key]?.jsonPrimitive?.contentOrNull.orEmpty()
                val id = text("id").ifEmpty { return@mapNotNull null }
                val avatarUrl = text("avatarUrl")
                CommunicationExpert(
                    id = id,
                    name = text("name"),
                    role = text("role"),
                    description = text("description"),
                    category = ExpertCategory.resolve(id, item["category"]?.jsonPrimitive?.contentOrNull),
                    avatarRes = 0,
                    selectionAvatarRes = 0,
                    skill = text("skill"),
                    strength = text("strength"),
                    requiresContext = item["requiresContext"]?.jsonPrimitive?.booleanOrNull ?: false,
                    avatarUrl = avatarUrl,
                    selectionAvatarUrl = text("selectionAvatarUrl").ifEmpty { avatarUrl },
                    personaPrompt = text("personaPrompt"),
                )
            }
    }
}
