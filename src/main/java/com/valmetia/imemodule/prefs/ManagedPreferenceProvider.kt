package com.valmetia.imemodule.prefs

import android.content.SharedPreferences
import androidx.annotation.StringRes
import com.valmetia.imemodule.view.preference.ManagedPreference
import com.valmetia.imemodule.view.preference.ManagedPreferenceUi

/**
 * A group of preferences kept in one SharedPreferences. Entries made with a title also get a row
 * for the settings screens ([getManagedPreferencesUi]); the others are stored only.
 */
abstract class ManagedPreferenceProvider(protected val sharedPreferences: SharedPreferences) {
    private val preferences = LinkedHashMap<String, ManagedPreference<*>>()
    private val preferencesUi = ArrayList<ManagedPreferenceUi<*>>()

    val managedPreferences: Map<String, ManagedPreference<*>> get() = preferences

    fun getManagedPreferencesUi(): List<ManagedPreferenceUi<*>> = preferencesUi

    protected fun <P : ManagedPreference<*>> add(preference: P): P =
        preference.also { preferences[it.key] = it }

    protected fun bool(key: String, defaultValue: Boolean) =
        add(ManagedPreference.PBool(sharedPreferences, key, defaultValue))

    protected fun int(key: String, defaultValue: Int) =
        add(ManagedPreference.PInt(sharedPreferences, key, defaultValue))

    protected fun long(key: String, defaultValue: Long) =
        add(ManagedPreference.PLong(sharedPreferences, key, defaultValue))

    protected fun float(key: String, defaultValue: Float) =
        add(ManagedPreference.PFloat(sharedPreferences, key, defaultValue))

    protected fun string(key: String, defaultValue: String) =
        add(ManagedPreference.PString(sharedPreferences, key, defaultValue))

    protected fun <T : Any> stringLike(key: String, defaultValue: T, codec: ManagedPreference.StringLikeCodec<T>) =
        add(ManagedPreference.PStringLike(sharedPreferences, key, defaultValue, codec))

    protected fun switch(
        @StringRes title: Int,
        key: String,
        defaultValue: Boolean,
        @StringRes summary: Int? = null,
        enableUiOn: (() -> Boolean)? = null,
    ) = bool(key, defaultValue).also {
        preferencesUi += ManagedPreferenceUi.Switch(title, key, defaultValue, summary, enableUiOn)
    }

    protected fun int(
        @StringRes title: Int,
        key: String,
        defaultValue: Int,
        min: Int,
        max: Int,
        enableUiOn: (() -> Boolean)? = null,
    ) = int(key, defaultValue).also {
        preferencesUi += ManagedPreferenceUi.SeekBar(title, key, defaultValue, min, max, enableUiOn)
    }
}
