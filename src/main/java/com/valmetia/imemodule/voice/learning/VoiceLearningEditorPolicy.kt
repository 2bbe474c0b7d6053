package com.valmetia.imemodule.voice.learning

import android.view.inputmethod.EditorInfo

object VoiceLearningEditorPolicy {
    fun isEligible(inputType: Int, imeOptions: Int, selectionStart: Int, selectionEnd: Int): Boolean {
        // Only a valid collapsed cursor in a text field that allows personalized learning
        // qualifies, and password variations are excluded.
        if (selectionStart < 0 || selectionStart != selectionEnd) return false
        if ((inputType and EditorInfo.TYPE_MASK_CLASS) != EditorInfo.TYPE_CLASS_TEXT) return false
        if ((imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) != 0) return false

        val variation = inputType and EditorInfo.TYPE_MASK_VARIATION
        return variation != EditorInfo.TYPE_TEXT_VARIATION_PASSWORD &&
            variation != EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD &&
            variation != EditorInfo.TYPE_TEXT_VARIATION_WEB_PASSWORD
    }
}
