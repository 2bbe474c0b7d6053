/*
 * Serializable update manifest naming its package, with an optional release and feature notice.
 */
package com.valmetia.imemodule.update

import kotlinx.serialization.Serializable

@Serializable
data class UpdateManifest(
    val schemaVersion: Int = 1,
    val packageName: String,
    val release: AppRelease? = null,
    val notice: FeatureNotice? = null,
)
