/*
 * Decodes an update manifest and validates it against limits and the expected package, then drops
 * any release that isn't newer than the installed version. The helpers then build the ids that are
 * compared with already-seen ids to detect unread items.
 */
package com.valmetia.imemodule.update

import java.net.URI
import kotlinx.serialization.json.Json

object UpdateManifestPolicy {
    /**
     * Unknown JSON keys are ignored, so extra manifest fields don't make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun decode(text: String, packageName: String, installedVersion: Long): UpdateManifest {
        val manifest = json.decodeFromString<UpdateManifest>(text)
        // Any failed require throws IllegalArgumentException and rejects the whole manifest, not
        // just one item.
        require(manifest.schemaVersion == 1 && manifest.packageName == packageName)
        manifest.release?.let {
            require(it.versionCode > 0L && it.versionName.isNotBlank() && it.versionName.length <= 80)
            require(isHttps(it.downloadUrl) && it.sha256.matches(Regex("[a-fA-F0-9]{64}")))
            require(it.notes.length <= 30_000 && it.prompt.isNotBlank() && it.prompt.length <= 60)
        }
        manifest.notice?.let {
            require(it.id.isNotBlank() && it.id.length <= 128 && it.title.isNotBlank())
            require(it.title.length <= 100 && it.body.length <= 30_000)
        }
        // Only keep a release that is newer than the installed version
        return manifest.copy(
            release = manifest.release?.takeIf { it.versionCode > installedVersion },
        )
    }

    /**
     * Accepts only https URIs with a host and no user info or fragment; a URI that fails to parse
     * yields false.
     */
    fun isHttps(value: String): Boolean = runCatching {
        val uri = URI(value)
        uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null && uri.fragment == null
    }.getOrDefault(false)

    fun noticeKey(manifest: UpdateManifest?): String? = manifest?.notice?.id?.let { "feature:$it" }

    fun ids(manifest: UpdateManifest?): Set<String> = setOfNotNull(manifest?.release?.id, noticeKey(manifest))

    /**
     * For example, ids {r, feature:n} minus seen {r} leaves one id, so the result is true.
     */
    fun hasUnread(ids: Set<String>, seen: Set<String>): Boolean = (ids - seen).isNotEmpty()
}
