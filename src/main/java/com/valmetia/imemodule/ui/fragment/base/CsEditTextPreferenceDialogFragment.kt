package com.valmetia.imemodule.ui.fragment.base

import android.os.Bundle
import androidx.preference.EditTextPreferenceDialogFragmentCompat

/** The text-entry dialog of the app's settings screens; it finds its row through the target fragment. */
class CsEditTextPreferenceDialogFragment : EditTextPreferenceDialogFragmentCompat() {
    companion object {
        fun newInstance(key: String) = CsEditTextPreferenceDialogFragment().apply {
            arguments = Bundle(1).apply { putString(ARG_KEY, key) }
        }
    }
}
