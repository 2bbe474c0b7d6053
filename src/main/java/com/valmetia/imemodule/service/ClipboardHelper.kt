/*
 * Watches the system clipboard and, depending on the listening and suggestion preferences, saves
 * copied text to the clipboard history table and publishes it for suggestions. init registers this
 * object as the listener, whose callback always refreshes with force set. The last observed text
 * and timestamp filter out repeats of the same copy, and historyWasEnabled records whether
 * listening was on at the previous accepted clip.
 */
package com.valmetia.imemodule.service

import android.content.ClipboardManager
import android.os.Build
import com.valmetia.imemodule.application.Launcher
import com.valmetia.imemodule.database.DataBaseKT
import com.valmetia.imemodule.database.entry.Clipboard
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.utils.getClipboardManager
import kotlin.math.max

object ClipboardHelper : ClipboardManager.OnPrimaryClipChangedListener {
    private var historyWasEnabled = false
    private var lastObservedText: String? = null
    private var lastObservedTimestamp = 0L

    fun init() {
        getClipboardManager(Launcher.instance.context).addPrimaryClipChangedListener(this)
    }

    override fun onPrimaryClipChanged() {
        refreshCurrentClip(force = true)
    }

    fun refreshCurrentClip(force: Boolean = false) {
        val clipboardPrefs = AppPrefs.instance.clipboard
        val listening = clipboardPrefs.clipboardListening.value
        val suggestion = clipboardPrefs.clipboardSuggestion.value
        // Clearing the flag when listening is off makes the next enable count as fresh.
        if (!listening) historyWasEnabled = false
        if (!(listening || suggestion)) return
        val clip = runCatching {
            getClipboardManager(Launcher.instance.context).primaryClip
        }.getOrNull()
        val item = clip
            ?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)
        val charSequence = item?.text
        if (item == null || charSequence.isNullOrBlank()) return
        val text = charSequence.toString().take(20000)
        // True only on the first clip after listening turns on, so the repeat check is skipped and
        // that clip is saved once.
        val enabledNow = listening && !historyWasEnabled
        historyWasEnabled = listening
        // Clip timestamps are read from API 26 on; earlier versions use 0, so only a text change
        // or force marks a new copy.
        val timestamp = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            clip!!.description.timestamp
        } else {
            0L
        }
        if (!enabledNow && !ClipboardSuggestionPolicy.isNewCopy(
                force,
                text,
                lastObservedText,
                timestamp,
                lastObservedTimestamp,
            )
        ) return
        lastObservedText = text
        lastObservedTimestamp = timestamp
        if (listening) {
            DataBaseKT.instance.clipboardDao().insert(Clipboard(text = text))
            // With 105 rows and a limit of 100, the 5 oldest rows are deleted; a negative excess
            // becomes 0.
            val oversize = DataBaseKT.instance.clipboardDao().getCount() - clipboardPrefs.clipboardHistoryLimit.value.toInt()
            DataBaseKT.instance.clipboardDao().deleteOldest(max(oversize, 0))
        }
        if (suggestion) {
            val internal = AppPrefs.instance.internal
            internal.clipboardUpdateContent.value = text
            // Keeps the stored update time strictly increasing, even if the clock reads at or
            // before the previous value.
            internal.clipboardUpdateTime.value = max(
                System.currentTimeMillis(),
                internal.clipboardUpdateTime.value + 1L,
            )
        }
    }
}
