/*
 * Persists the signed-in session in private SharedPreferences. save normalizes and validates its
 * inputs before writing. load rebuilds an AuthSession or wipes incomplete data. clear removes all
 * three keys. Every method is synchronized on the instance, so calls on one store object never
 * interleave.
 */
package com.valmetia.imemodule.auth

import android.content.Context
import android.content.SharedPreferences

class AuthSessionStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    @Synchronized
    fun load(): AuthSession? {
        val token = preferences.getString(KEY_TOKEN, null)?.trim().orEmpty()
        val phone = preferences.getString(KEY_PHONE, null)?.trim().orEmpty()
        val storedUserName = AuthInputValidator.normalizeUserName(
            preferences.getString(KEY_USER_NAME, null).orEmpty(),
        )
        // An invalid stored name is dropped to empty rather than rejecting the whole session.
        val userName = storedUserName
            .takeIf(AuthInputValidator::isValidUserName)
            .orEmpty()
        // Nothing stored at all means signed out, so this returns null without touching
        // preferences.
        if (token.isEmpty() && phone.isEmpty() && storedUserName.isEmpty()) {
            return null
        }
        // Partial or corrupt data, such as a token with phone 12345, is erased so later loads hit
        // the empty case above.
        if (token.isEmpty() || !AuthInputValidator.isValidPhone(phone)) {
            clear()
            return null
        }
        return AuthSession(token = token, phone = phone, userName = userName)
    }

    @Synchronized
    fun save(token: String, phone: String, userName: String) {
        val normalizedToken = token.trim()
        val normalizedPhone = AuthInputValidator.normalizePhone(phone)
        val normalizedUserName = AuthInputValidator.normalizeUserName(userName)
        require(normalizedToken.isNotEmpty()) { "token must not be empty" }
        require(AuthInputValidator.isValidPhone(normalizedPhone)) { "phone is invalid" }
        // An empty name is allowed; a non-empty one must be at most 32 characters with no control
        // characters.
        require(normalizedUserName.isEmpty() || AuthInputValidator.isValidUserName(normalizedUserName)) {
            "user name is invalid"
        }
        // apply writes to disk asynchronously, but the next load sees the new values at once.
        preferences.edit()
            .putString(KEY_TOKEN, normalizedToken)
            .putString(KEY_PHONE, normalizedPhone)
            .putString(KEY_USER_NAME, normalizedUserName)
            .apply()
    }

    @Synchronized
    fun clear() {
        preferences.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_PHONE)
            .remove(KEY_USER_NAME)
            .apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "auth_session"
        private const val KEY_TOKEN = "token"
        private const val KEY_PHONE = "phone"
        private const val KEY_USER_NAME = "user_name"
    }
}
