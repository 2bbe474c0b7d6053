/*
 * Runnable that detaches the draw listener held in a shared reference from the input view's
 * ViewTreeObserver, and does nothing once that observer is no longer alive.
 */
package com.valmetia.imemodule.service

import android.view.ViewTreeObserver

import kotlin.jvm.internal.Ref

private class AwaitDrawRemover(
    private val service: ImeService,
    private val drawListener: Ref.ObjectRef<ViewTreeObserver.OnDrawListener>
) : Runnable {
    override fun run() {
        // Calling methods on a dead observer throws, so removal is skipped in that case.
        if (this.service.mInputView.getViewTreeObserver().isAlive()) {
            val viewTreeObserver = this.service.mInputView.getViewTreeObserver()
            val onDrawListener: ViewTreeObserver.OnDrawListener = drawListener.element
                ?: throw UninitializedPropertyAccessException("lateinit property drawListener has not been initialized")
            viewTreeObserver.removeOnDrawListener(onDrawListener)
        }
    }
}
