/*
 * Reports four setup items as a display label plus a granted flag, reading each one fresh from the
 * system or a helper on every call with nothing cached. authorizedCount builds all four states and
 * counts the granted ones, so the count reflects the moment it is called.
 */
package com.valmetia.imemodule.ui.main

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.valmetia.imemodule.ui.setup.AssistantRoleManager
import com.valmetia.imemodule.ui.setup.AssistantRoleState
import com.valmetia.imemodule.utils.InputMethodUtil

object PermissionStateReader {
    fun microphone(context: Context): State =
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            State("已授权", true)
        } else {
            State("未授权", false)
        }

    /**
     * Maps each role state to a label; UNSUPPORTED counts as not granted, just like NOT_GRANTED,
     * and only differs in its text.
     */
    fun assistantRole(context: Context): State =
        when (AssistantRoleManager(context).state()) {
            AssistantRoleState.GRANTED -> State("已授权", true)
            AssistantRoleState.NOT_GRANTED -> State("未授权", false)
            AssistantRoleState.UNSUPPORTED -> State("系统不支持", false)
        }

    /**
     * Returns a fixed not-granted state without touching the context, so this item never adds to
     * authorizedCount.
     */
    fun screenshot(@Suppress("UNUSED_PARAMETER") context: Context): State = State("会话中提供", false)

    fun inputMethod(context: Context): State =
        if (InputMethodUtil.isEnabled(context)) {
            State("已启用", true)
        } else {
            State("未启用", false)
        }

    /**
     * The result ranges from 0 to 3 because screenshot is always false; for example, microphone
     * granted and input method enabled, with no role, gives 2.
     */
    fun authorizedCount(context: Context): Int = listOf(
        microphone(context),
        assistantRole(context),
        screenshot(context),
        inputMethod(context),
    ).count { it.granted }

    data class State(val text: String, val granted: Boolean)
}
