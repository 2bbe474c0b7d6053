/*
 * Shows one section containing the emoji input preference. While the fragment is started, every
 * change to that preference asks the native kernel to refresh its options.
 */
package com.valmetia.imemodule.ui.fragment

import com.valmetia.imemodule.R
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.ui.fragment.base.ManagedSubsetPreferenceFragment
import com.valmetia.imemodule.view.preference.ManagedPreference
import com.valmetia.inputmethod.core.Kernel

/**
 * emoji设置界面
 */
class EmojiSettingsFragment : ManagedSubsetPreferenceFragment(
    AppPrefs.getInstance().input,
    listOf(
        ManagedSubsetPreferenceFragment.Section(
            R.string.emoji_setting,
            listOf(
                AppPrefs.getInstance().input.emojiInput.key
            )
        )
    )
) {
    private val emojiInput = AppPrefs.getInstance().input.emojiInput
    /**
     * The listener ignores the key and the new value. Any change simply triggers
     * nativeUpdateImeOption.
     */
    private val listener = ManagedPreference.OnChangeListener<Boolean> { _, _ ->
        Kernel.nativeUpdateImeOption()
    }

    override fun onStart() {
        super.onStart()
        emojiInput.registerOnChangeListener(listener)
    }

    /**
     * The listener is removed before super.onStop, so changes made while stopped do not reach the
     * kernel.
     */
    override fun onStop() {
        emojiInput.unregisterOnChangeListener(listener)
        super.onStop()
    }

}
