package com.valmetia.imemodule.update

import kotlinx.serialization.Serializable

/**
 * A one-off notice about a new feature, shown beside the release; [id] marks it as seen.
 */
@Serializable
data class FeatureNotice(
    val id: String,
    val title: String,
    val body: String,
)
