/*
 * Reports whether this app holds the device assistant role and builds an Intent that lets the user
 * change it. On Android Q and later it checks RoleManager's ROLE_ASSISTANT first. If that role is
 * missing or unavailable, it falls back to the package names held in two secure settings. Requests
 * prefer the system voice input settings screen. A role request is used only when that screen does
 * not resolve and the app declares a qualifying voice interaction service. Below Q the state is
 * UNSUPPORTED and the request is null.
 */
package com.valmetia.imemodule.ui.setup

import android.Manifest
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.service.voice.VoiceInteractionService

class AssistantRoleManager(context: Context) {

    /**
     * The application context is kept so that an instance never holds on to an Activity.
     */
    private val appContext = context.applicationContext

    fun state(): AssistantRoleState {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return AssistantRoleState.UNSUPPORTED
        }
        val roleManager = appContext.getSystemService(RoleManager::class.java)
        if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_ASSISTANT)) {
            return if (roleManager.isRoleHeld(RoleManager.ROLE_ASSISTANT)) {
                AssistantRoleState.GRANTED
            } else {
                AssistantRoleState.NOT_GRANTED
            }
        }
        // This is reached only when RoleManager is absent or the role is unavailable; the fallback
        // reports UNSUPPORTED unless a voice input settings screen resolves.
        if (!hasVoiceInputSettings()) {
            return AssistantRoleState.UNSUPPORTED
        }
        return if (appContext.packageName in selectedVoiceInteractionPackages()) {
            AssistantRoleState.GRANTED
        } else {
            AssistantRoleState.NOT_GRANTED
        }
    }

    fun createRequestIntent(): Intent? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null
        }
        // The settings screen is returned whenever it resolves, even when a role request would
        // also be possible.
        val settingsIntent = Intent(Settings.ACTION_VOICE_INPUT_SETTINGS)
        if (settingsIntent.resolveActivity(appContext.packageManager) != null) {
            return settingsIntent
        }
        val roleManager = appContext.getSystemService(RoleManager::class.java) ?: return null
        if (!roleManager.isRoleAvailable(RoleManager.ROLE_ASSISTANT)) {
            return null
        }
        // The role request is built only if this package declares a service that passes the check
        // below.
        if (!isEligibleVoiceInteractionService()) {
            return null
        }
        // Returns null rather than an Intent that no activity can handle.
        return roleManager.createRequestRoleIntent(RoleManager.ROLE_ASSISTANT).takeIf {
            it.resolveActivity(appContext.packageManager) != null
        }
    }

    private fun hasVoiceInputSettings(): Boolean =
        Intent(Settings.ACTION_VOICE_INPUT_SETTINGS).resolveActivity(appContext.packageManager) != null

    private fun isEligibleVoiceInteractionService(): Boolean {
        val intent = Intent(VoiceInteractionService.SERVICE_INTERFACE)
        return appContext.packageManager
            .queryIntentServices(intent, PackageManager.GET_META_DATA)
            .any {
                // A service counts only if it is in this package, requires BIND_VOICE_INTERACTION
                // and carries the voice interaction meta-data key.
                val serviceInfo = it.serviceInfo ?: return@any false
                serviceInfo.packageName == appContext.packageName &&
                    serviceInfo.permission == Manifest.permission.BIND_VOICE_INTERACTION &&
                    serviceInfo.metaData?.containsKey(VoiceInteractionService.SERVICE_META_DATA) == true
            }
    }

    /**
     * Both setting keys are read and every non-empty value is kept, so a match on either one makes
     * the state GRANTED.
     */
    private fun selectedVoiceInteractionPackages(): Set<String> =
        listOf("voice_interaction_service", "assistant")
            .mapNotNull { key ->
                Settings.Secure.getString(appContext.contentResolver, key)
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?.let(::packageNameFromSetting)
            }
            .toSet()

    /**
     * For "com.example.app/.Svc", unflattenFromString yields "com.example.app". A value without a
     * slash, such as "com.example.app", does not unflatten and is returned whole after trimming.
     */
    private fun packageNameFromSetting(value: String): String? =
        ComponentName.unflattenFromString(value)?.packageName
            ?: value.substringBefore('/').trim().takeIf { it.isNotEmpty() }
}
