package com.valmetia.imemodule.prefs.behavior

/**
 * Entries of the keyboard's tool panel and keyboard selection menu.
 */
enum class SkbMenuMode {
    AssistantManagement,
    Emojicon,
    JianFan,
    ClipBoard,
    Phrases,
    AddPhrases,
    SwitchKeyboard,
    KeyboardHeight,
    DarkTheme,
    QwertySwipeSymbols,
    OneHanded,
    FloatKeyboard,
    TextEdit,
    PinyinT9,
    Pinyin26Jian,
    PinyinHandWriting,
}
