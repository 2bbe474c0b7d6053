/*
 * Holds one expert's display text, avatar resource IDs and URLs, and persona settings as an
 * immutable value with data-class equality and copy.
 */
package com.valmetia.imemodule.expert

/**
 * The first nine fields are required; the later ones have defaults, with source set to catalog, so
 * callers can leave them out.
 */
data class CommunicationExpert(
    val id: String,
    val name: String,
    val role: String,
    val description: String,
    val category: String,
    val avatarRes: Int,
    val selectionAvatarRes: Int,
    val skill: String,
    val strength: String,
    val requiresContext: Boolean = false
    ,
    val avatarUrl: String = "",
    val selectionAvatarUrl: String = "",
    val source: String = "catalog",
    val personaPrompt: String = "",
    val localAvatarFileName: String? = null
)
