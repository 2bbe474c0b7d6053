/*
 * Collects an assistant name and persona, stores them and turns the assistant on. The form is
 * prefilled from stored preferences, and a default name is shown when the stored one is blank. A
 * paste button fills the persona from the clipboard. Tapping enable writes the trimmed values and
 * sets the enabled flag, then finishes with RESULT_OK so the launching screen can react.
 */
package com.valmetia.imemodule.ui.setup

import android.content.ClipboardManager
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.valmetia.imemodule.R
import com.valmetia.imemodule.databinding.ActivityAssistantEnableBinding
import com.valmetia.imemodule.prefs.AppPrefs

class AssistantEnableActivity : AppCompatActivity() {
    private lateinit var binding: ActivityAssistantEnableBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        binding = ActivityAssistantEnableBinding.inflate(layoutInflater)
        // With edge-to-edge on, the root is padded by the system bar insets so the form is not
        // drawn under the status or navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.root.setPadding(
                systemBars.left,
                systemBars.top,
                systemBars.right,
                systemBars.bottom
            )
            insets
        }
        setContentView(binding.root)

        val localPrefs = AppPrefs.getInstance().`internal`
        binding.assistantName.setText(
            localPrefs.assistantName.value
                .ifBlank { getString(R.string.setup_assistant_default_name) }
        )
        binding.assistantPersona.setText(localPrefs.assistantPersona.value)

        binding.pastePersona.setOnClickListener {
            pastePersona()
        }

        binding.enableAssistant.setOnClickListener {
            // Both values are trimmed before saving; a name cleared by the user is stored blank,
            // and the default name only shows again when this screen is next opened.
            localPrefs.assistantName.value = binding.assistantName.text?.toString().orEmpty().trim()
            localPrefs.assistantPersona.value = binding.assistantPersona.text?.toString().orEmpty().trim()
            localPrefs.assistantEnabled.value = true
            setResult(RESULT_OK)
            finish()
        }
    }

    private fun pastePersona() {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // Only the first clip item is used, and coerceToText turns non-text items into text where
        // it can. A missing or empty clip gives an empty string.
        val text = clipboard.primaryClip
            ?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)
            ?.coerceToText(this)
            ?.toString()
            ?.trim()
            .orEmpty()
        // Blank clipboard text is replaced with a fallback persona instead of clearing the field,
        // and the cursor is then moved to the end of whatever was set.
        binding.assistantPersona.setText(text.ifBlank { getString(R.string.setup_assistant_persona_fallback) })
        binding.assistantPersona.setSelection(binding.assistantPersona.text?.length ?: 0)
    }
}
