package com.valmetia.imemodule.ui.main

import android.content.Context

/**
 * The customer analysis (markdown) the assistant wrote for each contact, kept on the device. A
 * contact is keyed by its stored userId, or by its name when no userId is known.
 */
class CustomerAnalysisStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("customer_analysis_v1", Context.MODE_PRIVATE)

    fun read(userId: String, name: String): String? = prefs.getString(key(userId, name), null)

    fun save(userId: String, name: String, analysis: String) {
        prefs.edit().putString(key(userId, name), analysis).apply()
    }

    private fun key(userId: String, name: String) = if (userId.isNotBlank()) "user:$userId" else "name:${name.trim()}"
}
