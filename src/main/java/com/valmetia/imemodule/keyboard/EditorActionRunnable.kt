package com.valmetia.imemodule.keyboard

import android.view.inputmethod.EditorInfo

// Posted with a delay from InputView to trigger the editor's send action.
class EditorActionRunnable(private val inputView: InputView) : Runnable {
    override fun run() {
        // Always sends IME_ACTION_SEND, whatever action the editor declares.
        inputView.service.performEditorAction(EditorInfo.IME_ACTION_SEND)
    }
}
