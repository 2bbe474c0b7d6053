package com.valmetia.imemodule.view.preference

import android.content.Context
import androidx.annotation.StringRes
import androidx.preference.Preference
import androidx.preference.SeekBarPreference

/**
 * How one managed preference is shown on a settings screen. [isEnabled] is re-evaluated whenever a
 * preference of the same provider changes, so a row can depend on another one's value.
 */
abstract class ManagedPreferenceUi<P : Preference>(
    val key: String,
    private val enableUiOn: (() -> Boolean)? = null,
) {
    abstract fun createUi(context: Context): P

    fun isEnabled(): Boolean = enableUiOn?.invoke() ?: true

    class Switch(
        @StringRes private val title: Int,
        key: String,
        private val defaultValue: Boolean,
        @StringRes private val summary: Int? = null,
        enableUiOn: (() -> Boolean)? = null,
    ) : ManagedPreferenceUi<ImeSwitchPreference>(key, enableUiOn) {
        override fun createUi(context: Context) = ImeSwitchPreference(context).apply {
            key = this@Switch.key
            isIconSpaceReserved = false
            isSingleLineTitle = false
            setDefaultValue(defaultValue)
            setTitle(this@Switch.title)
            this@Switch.summary?.let { setSummary(it) }
        }
    }

    class SeekBar(
        @StringRes private val title: Int,
        key: String,
        private val defaultValue: Int,
        private val min: Int,
        private val max: Int,
        enableUiOn: (() -> Boolean)? = null,
    ) : ManagedPreferenceUi<SeekBarPreference>(key, enableUiOn) {
        override fun createUi(context: Context) = SeekBarPreference(context).apply {
            key = this@SeekBar.key
            isIconSpaceReserved = false
            isSingleLineTitle = false
            min = this@SeekBar.min
            max = this@SeekBar.max
            showSeekBarValue = true
            setDefaultValue(defaultValue)
            setTitle(this@SeekBar.title)
        }
    }
}
