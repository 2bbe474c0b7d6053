/*
 * Decides whether this app can be, or already is, the device assistant, and builds the intent that
 * lets the user choose it. From Android Q on, the system RoleManager is asked first. Where it
 * offers no assistant role, the code falls back on the voice input settings screen and on the
 * secure settings that name the selected voice interaction service. Below Q every method reports
 * no support and returns no intent.
 */
package com.valmetia.imemodule.communication.role

import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings

internal object AssistantRoleManager {
    fun isSupported(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        val roleManager = context.getSystemService(RoleManager::class.java)
        return roleManager?.isRoleAvailable(RoleManager.ROLE_ASSISTANT) == true ||
            hasVoiceInputSettings(context)
    }

    fun isHeld(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        val roleManager = context.getSystemService(RoleManager::class.java)
        if (roleManager == null || !roleManager.isRoleAvailable(RoleManager.ROLE_ASSISTANT)) {
            // Without the role, the app counts as holding it when its package is named by either
            // of the two secure settings.
            return context.packageName in selectedVoiceInteractionPackages(context)
        }
        return roleManager.isRoleHeld(RoleManager.ROLE_ASSISTANT)
    }

    fun createRequestIntent(context: Context): Intent? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        // The settings screen is preferred over the role request whenever some activity resolves
        // it, even when the role exists.
        Intent(Settings.ACTION_VOICE_INPUT_SETTINGS)
            .takeIf { it.resolveActivity(context.packageManager) != null }
            ?.let { return it }
        val roleManager = context.getSystemService(RoleManager::class.java) ?: return null
        if (!roleManager.isRoleAvailable(RoleManager.ROLE_ASSISTANT)) return null
        return roleManager.createRequestRoleIntent(RoleManager.ROLE_ASSISTANT)
    }

    private fun hasVoiceInputSettings(context: Context): Boolean =
        Intent(Settings.ACTION_VOICE_INPUT_SETTINGS)
            .resolveActivity(context.packageManager) != null

    private fun selectedVoiceInteractionPackages(context: Context): Set<String> =
        listOf(
            "voice_interaction_service",
            "assistant",
        ).mapNotNull { key ->
            Settings.Secure.getString(context.contentResolver, key)
                ?.trim()
                ?.takeIf(String::isNotEmpty)
                ?.let(::packageNameFromSetting)
        }.toSet()

    /**
     * Accepts a flattened component such as "com.x/.Svc"; otherwise keeps the text before the
     * first slash, or null if that is blank.
     */
    private fun packageNameFromSetting(value: String): String? {
        ComponentName.unflattenFromString(value)?.packageName?.let { return it }
        return value.substringBefore('/').trim().takeIf(String::isNotEmpty)
    }
}
