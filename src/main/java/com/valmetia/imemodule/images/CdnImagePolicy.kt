/*
 * Accepts only https URLs on the single allowed host with no user info and no explicit port, and
 * returns false for unparsable input.
 */
package com.valmetia.imemodule.images

import java.net.URI

object CdnImagePolicy {
    fun isAllowedUrl(url: String): Boolean = runCatching {
        val uri = URI(url)
        uri.scheme == "https" && uri.host == "images.example" && uri.userInfo == null && uri.port == -1
    }.getOrDefault(false)
}
