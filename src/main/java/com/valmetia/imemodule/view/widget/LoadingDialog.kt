package com.valmetia.imemodule.view.widget

import android.app.ProgressDialog
import android.content.Context
import androidx.annotation.StringRes
import androidx.lifecycle.LifecycleCoroutineScope
import com.valmetia.imemodule.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs [action] in this scope and shows a loading dialog while it lasts; a quick action (under
 * [threshold] ms) finishes before the dialog appears.
 */
@Suppress("DEPRECATION")
fun LifecycleCoroutineScope.withLoadingDialog(
    context: Context,
    @StringRes title: Int = R.string.loading,
    threshold: Long = 200L,
    action: suspend () -> Unit,
): Job {
    var dialog: ProgressDialog? = null
    val showDialog = launch {
        delay(threshold)
        dialog = ProgressDialog.show(context, null, context.getString(title), true, false)
    }
    return launch {
        try {
            action()
        } finally {
            showDialog.cancel()
            dialog?.dismiss()
        }
    }
}
