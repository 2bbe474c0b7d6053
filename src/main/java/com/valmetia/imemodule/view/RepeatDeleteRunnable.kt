package com.valmetia.imemodule.view

import android.widget.ImageView

/** Repeats the delete action every 60 ms while the finger stays held down. */
internal class RepeatDeleteRunnable(
    private val onDelete: () -> Unit,
    private val button: ImageView,
) : Runnable {
    override fun run() {
        onDelete()
        // Posts itself again on the same button, so removeCallbacks there ends the chain.
        button.postDelayed(this, 60L)
    }
}
