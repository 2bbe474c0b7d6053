/*
 * Holds one settings list row: icon and title, optional summary, trailing text fixed or computed
 * by trailingProvider, a toggle through checked and onToggle, and a click handler.
 */
package com.valmetia.imemodule.ui.main

import com.valmetia.imemodule.R

data class SettingsRow(
    val icon: Int,
    val title: CharSequence,
    val summary: CharSequence? = null,
    val trailing: CharSequence? = null,
    val trailingProvider: (() -> CharSequence)? = null,
    val trailingColor: Int = R.color.zb_muted,
    val external: Boolean = false,
    val checked: (() -> Boolean)? = null,
    val onToggle: ((Boolean) -> Unit)? = null,
    val onClick: (() -> Unit)? = null,
    val showChevron: Boolean = true,
)
