/*
 * Gives each installation a stable guest user name. A random UUID is generated on the first call,
 * committed synchronously to its own preferences file, and returned with the prefix "guest-" on
 * every call.
 */
package com.valmetia.imemodule.auth

import android.content.Context
import java.util.UUID

object InstallationIdentity {
    @Synchronized
    fun userName(context: Context): String {
        val preferences = context.applicationContext.getSharedPreferences(
            "installation_identity",
            Context.MODE_PRIVATE,
        )
        val id = preferences.getString("installationId", null) ?: UUID.randomUUID()
            .toString()
            .also { preferences.edit().putString("installationId", it).commit() }
        return "guest-$id"
    }
}
