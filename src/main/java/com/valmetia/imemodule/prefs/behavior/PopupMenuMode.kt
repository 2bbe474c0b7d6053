package com.valmetia.imemodule.prefs.behavior

/**
 * What a long-press popup asks the keyboard to do with its chosen entry.
 */
enum class PopupMenuMode {
    None,
    Text,
}
