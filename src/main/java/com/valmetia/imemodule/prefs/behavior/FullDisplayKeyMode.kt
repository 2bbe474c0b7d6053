package com.valmetia.imemodule.prefs.behavior

/**
 * The action of the extra key beside the space bar on the full keyboard.
 */
enum class FullDisplayKeyMode {
    SwitchIme,
    SwitchLanguage,
    Clipboard,
    Phrases,
    None,
}
