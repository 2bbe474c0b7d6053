/*
 * Holds back the latest offered value while a touch or scroll is active, then hands it out once
 * both have ended; only the newest held value survives.
 */
package com.valmetia.imemodule.view

class CandidateInteractionGuard<T> {
    private var touching = false
    private var scrolling = false
    private var pending: T? = null

    val isFrozen: Boolean get() = touching || scrolling

    fun offer(value: T): T? {
        if (!isFrozen) return value
        pending = value
        return null
    }

    fun onTouchChanged(active: Boolean): T? {
        touching = active
        return releaseIfIdle()
    }

    fun onScrollChanged(active: Boolean): T? {
        scrolling = active
        return releaseIfIdle()
    }

    fun clear() {
        touching = false
        scrolling = false
        pending = null
    }

    /**
     * Returns the held value once and clears it, so a second idle change yields null.
     */
    private fun releaseIfIdle(): T? {
        if (isFrozen) return null
        return pending.also { pending = null }
    }
}
