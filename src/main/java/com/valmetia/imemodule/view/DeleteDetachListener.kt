package com.valmetia.imemodule.view

import android.view.View

/** Stops auto-repeat deletion when the delete button is detached from the window. */
internal class DeleteDetachListener (
    private val repeatDelete: RepeatDeleteRunnable,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(view: View) {}
    /**
     * A pending repeat posted on this view is dropped once it detaches.
     */
    override fun onViewDetachedFromWindow(view: View) {
        view.removeCallbacks(repeatDelete)
    }
}
