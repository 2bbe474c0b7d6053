/*
 * Immutable editor state; every field has a default, so the no-argument constructor gives an idle,
 * error-free, unsaved starting state.
 */
package com.valmetia.imemodule.ui.main

data class CustomExpertEditorStatus(
    val busy: Boolean = false,
    val avatarRevision: Int = 0,
    val error: String? = null,
    val savedId: String? = null,
    val initialized: Boolean = false,
    val keyboardFull: Boolean = false,
    val deleted: Boolean = false,
    val unselected: Boolean = false,
)
