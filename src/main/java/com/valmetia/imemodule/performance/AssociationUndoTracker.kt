/*
 * Pairs a click with the next delete; consumeUndo reports whether that delete came within windowMs
 * and then forgets the click.
 */
package com.valmetia.imemodule.performance

class AssociationUndoTracker(private val windowMs: Long) {
    private var lastClickAtMs: Long? = null

    fun recordClick(nowMs: Long) {
        lastClickAtMs = nowMs
    }

    fun consumeUndo(nowMs: Long): Boolean {
        val clickedAt = lastClickAtMs ?: return false
        lastClickAtMs = null
        val delta = nowMs - clickedAt
        return delta in 0..windowMs
    }
}
