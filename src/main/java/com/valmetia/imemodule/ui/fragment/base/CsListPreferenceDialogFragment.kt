package com.valmetia.imemodule.ui.fragment.base

import android.os.Bundle
import androidx.preference.ListPreferenceDialogFragmentCompat

/** The single-choice dialog of the app's settings screens; it finds its row through the target fragment. */
class CsListPreferenceDialogFragment : ListPreferenceDialogFragmentCompat() {
    companion object {
        fun newInstance(key: String) = CsListPreferenceDialogFragment().apply {
            arguments = Bundle(1).apply { putString(ARG_KEY, key) }
        }
    }
}
