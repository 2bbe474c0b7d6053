/*
 * Serializable release record; prompt takes its default when absent from the input, and id derives
 * from versionCode, so 42 gives "release:42".
 */
package com.valmetia.imemodule.update

import kotlinx.serialization.Serializable

@Serializable
data class AppRelease(
    val versionCode: Long,
    val versionName: String,
    val notes: String,
    val downloadUrl: String,
    val sha256: String,
    val prompt: String = "前往升级新版本",
) {
    val id: String get() = "release:$versionCode"
}
