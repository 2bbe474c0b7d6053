package com.valmetia.imemodule.data.emojicon

import android.content.Context
import androidx.emoji2.text.DefaultEmojiCompatConfig
import androidx.emoji2.text.EmojiCompat

/**
 * Loads the emoji font from the system's font provider, so new emoji draw on older systems. A
 * device without a provider keeps its own font.
 */
object ValmetiaEmojiCompat {
    fun init(context: Context) {
        val config = DefaultEmojiCompatConfig.create(context) ?: return
        EmojiCompat.init(config)
    }
}
