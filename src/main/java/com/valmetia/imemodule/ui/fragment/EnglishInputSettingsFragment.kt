/*
 * Lists two input preference keys under the EnglishInput section title. The
 * ManagedSubsetPreferenceFragment base renders them, and this class adds no behaviour of its own.
 */
package com.valmetia.imemodule.ui.fragment

import com.valmetia.imemodule.R
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.ui.fragment.base.ManagedSubsetPreferenceFragment

class EnglishInputSettingsFragment : ManagedSubsetPreferenceFragment(
    AppPrefs.getInstance().input,
    listOf(
        ManagedSubsetPreferenceFragment.Section(
            R.string.EnglishInput,
            listOf(
                AppPrefs.getInstance().input.abcSearchEnglishCell.key,
                AppPrefs.getInstance().input.abcSpaceAuto.key
            )
        )
    )
)
