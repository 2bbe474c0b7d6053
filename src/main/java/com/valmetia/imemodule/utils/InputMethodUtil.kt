package com.valmetia.imemodule.utils

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import com.valmetia.imemodule.application.Launcher

/** Whether this keyboard is enabled and chosen in the system, and the system screens for both. */
object InputMethodUtil {
    private val appContext: Context get() = Launcher.instance.context

    val isEnabled: Boolean get() = isEnabled(appContext)

    fun isEnabled(context: Context): Boolean =
        inputMethodManager(context).enabledInputMethodList.any { it.packageName == context.packageName }

    val isSelected: Boolean
        get() = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
            ?.substringBefore('/') == appContext.packageName

    fun showPicker() {
        inputMethodManager(appContext).showInputMethodPicker()
    }

    fun startSettingsActivity(context: Context) {
        context.startActivity(
            Intent(Settings.ACTION_INPUT_METHOD_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    private fun inputMethodManager(context: Context) =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}
