package com.valmetia.imemodule.ui.fragment.base

import android.os.Build
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.prefs.ManagedPreferenceProvider
import com.valmetia.imemodule.prefs.ManagedPreferenceVisibilityEvaluator
import kotlinx.coroutines.launch

/**
 * Shows every settings row of [preferenceProvider], in the order the provider declares them.
 */
abstract class ManagedPreferenceFragment(
    private val preferenceProvider: ManagedPreferenceProvider,
) : CsPreferenceFragment() {
    private val evaluator = ManagedPreferenceVisibilityEvaluator(preferenceProvider) { visibility ->
        lifecycleScope.launch {
            visibility.forEach { (key, enabled) ->
                findPreference<Preference>(key)?.isEnabled = enabled
            }
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        evaluator.evaluateVisibility()
        preferenceScreen = preferenceManager.createPreferenceScreen(preferenceManager.context).also { screen ->
            preferenceProvider.getManagedPreferencesUi().forEach { ui ->
                screen.addPreference(ui.createUi(screen.context).apply { isEnabled = ui.isEnabled() })
            }
        }
    }

    override fun onStop() {
        // Device-encrypted storage exists only from API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            AppPrefs.getInstance().syncToDeviceEncryptedStorage()
        }
        super.onStop()
    }

    override fun onDestroy() {
        evaluator.destroy()
        super.onDestroy()
    }
}
