/*
 * Shows a preference screen limited to two keyboard-setting keys, the space-swipe cursor toggle
 * and its speed, under one swipe-gestures section, using the shared managed-subset base. Each time
 * the page stops, it re-initialises environment data and clears the keyboard map and current
 * keyboard before the base stop handling runs.
 */
package com.valmetia.imemodule.ui.fragment

import com.valmetia.imemodule.R
import com.valmetia.imemodule.keyboard.KeyboardManager
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.singleton.EnvironmentSingleton
import com.valmetia.imemodule.ui.fragment.base.ManagedSubsetPreferenceFragment
import com.valmetia.imemodule.utils.KeyboardLoaderUtil

class SwipeGestureSettingsFragment : ManagedSubsetPreferenceFragment(
    AppPrefs.getInstance().keyboardSetting,
    listOf(
        ManagedSubsetPreferenceFragment.Section(
            R.string.settings_swipe_gestures,
            listOf(
                AppPrefs.getInstance().keyboardSetting.spaceSwipeMoveCursor.key,
                AppPrefs.getInstance().keyboardSetting.spaceSwipeMoveCursorSpeed.key
            )
        )
    )
) {
    override fun onStop() {
        EnvironmentSingleton.getInstance().initData()
        KeyboardLoaderUtil.getInstance().clearKeyboardMap()
        KeyboardManager.getInstance().clearKeyboard()
        super.onStop()
    }
}
