/*
 * Serializable user-made expert persona; the avatar file name is optional, and the schema version
 * defaults to 1.
 */
package com.valmetia.imemodule.expert

import kotlinx.serialization.Serializable

@Serializable
data class CustomExpertRecord(
    val id: String,
    val name: String,
    val description: String,
    val personaPrompt: String,
    val avatarFileName: String? = null,
    val createdAt: Long,
    val schemaVersion: Int = 1,
)
