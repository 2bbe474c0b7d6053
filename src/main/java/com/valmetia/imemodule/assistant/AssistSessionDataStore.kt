package com.valmetia.imemodule.assistant

import android.os.SystemClock

/**
 * What the last assist session received from the system: whether assist structure, assist content
 * and a screenshot arrived, and when. Only presence is kept, never the data itself.
 */
object AssistSessionDataStore {
    @Volatile var hasStructure: Boolean = false
        private set
    @Volatile var hasContent: Boolean = false
        private set
    @Volatile var hasScreenshot: Boolean = false
        private set
    @Volatile var updatedAtElapsedMs: Long = 0L
        private set

    fun recordAssist(hasStructure: Boolean, hasContent: Boolean) {
        this.hasStructure = hasStructure
        this.hasContent = hasContent
        updatedAtElapsedMs = SystemClock.elapsedRealtime()
    }

    fun recordScreenshot(hasScreenshot: Boolean) {
        this.hasScreenshot = hasScreenshot
        updatedAtElapsedMs = SystemClock.elapsedRealtime()
    }
}
