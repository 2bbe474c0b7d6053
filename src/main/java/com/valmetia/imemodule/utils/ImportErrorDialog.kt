package com.valmetia.imemodule.utils

import android.content.Context
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.valmetia.imemodule.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Shows why an import or export failed; may be called from any thread of a coroutine. */
suspend fun importErrorDialog(context: Context, message: String) = withContext(Dispatchers.Main) {
    AlertDialog.Builder(context)
        .setTitle(R.string.import_error)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, null)
        .show()
    Unit
}

suspend fun importErrorDialog(context: Context, @StringRes message: Int, formatArgs: Array<out Any>) =
    importErrorDialog(context, context.getString(message, *formatArgs))

suspend fun importErrorDialog(context: Context, error: Throwable) =
    importErrorDialog(context, error.localizedMessage ?: error.javaClass.name)
