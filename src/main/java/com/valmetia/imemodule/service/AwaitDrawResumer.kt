/*
 * Runnable that ends a wait on a draw: it detaches the shared draw listener from the input view's
 * live ViewTreeObserver, then resumes the suspended coroutine with the captured draw time in
 * milliseconds.
 */
package com.valmetia.imemodule.service

import android.view.ViewTreeObserver

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation

private class AwaitDrawResumer(
    private val service: ImeService,
    private val drawListener: Ref.ObjectRef<ViewTreeObserver.OnDrawListener>,
    continuation: CancellableContinuation<Long>,
    private val drawnAtMs: Long
) : Runnable {
    private val continuation: CancellableContinuation<Long> = continuation

    override fun run() {
        if (this.service.mInputView.getViewTreeObserver().isAlive()) {
            val viewTreeObserver = this.service.mInputView.getViewTreeObserver()
            val onDrawListener: ViewTreeObserver.OnDrawListener = drawListener.element
                ?: throw UninitializedPropertyAccessException("lateinit property drawListener has not been initialized")
            viewTreeObserver.removeOnDrawListener(onDrawListener)
        }
        // The continuation may already be cancelled or resumed, so checking isActive avoids
        // resuming it twice, which would throw.
        if (this.continuation.isActive) {
            this.continuation.resumeWith(Result.success(drawnAtMs))
        }
    }
}
