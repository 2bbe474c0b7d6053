/*
 * A settings page that offers a single choice among voice punctuation modes, built entirely in
 * code inside a white scrolling page. optionsCard reads the stored mode from AppPrefs once and
 * builds one row per mode, with dividers between the rows. Clicking a row writes its mode to
 * AppPrefs and then rebuilds the whole page by detaching and reattaching the fragment. The check
 * mark and descriptions are therefore recomputed from the stored value instead of being updated in
 * place.
 */
package com.valmetia.imemodule.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.google.android.material.card.MaterialCardView
import com.valmetia.imemodule.R
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.prefs.behavior.VoicePunctuationMode
import com.valmetia.imemodule.ui.main.color
import com.valmetia.imemodule.ui.main.dp
import com.valmetia.imemodule.ui.main.text

class VoicePunctuationSettingsFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val context = requireContext()
        return NestedScrollView(context).apply {
            isFillViewport = true
            overScrollMode = View.OVER_SCROLL_NEVER
            setBackgroundColor(color(context, android.R.color.white))
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(context, 16), dp(context, 18), dp(context, 16), dp(context, 30))
                    addView(optionsCard(context))
                },
            )
        }
    }

    private fun optionsCard(context: Context) = MaterialCardView(context).apply {
        radius = dp(context, 16).toFloat()
        strokeWidth = dp(context, 1)
        strokeColor = color(context, R.color.zb_line)
        cardElevation = 0f
        setCardBackgroundColor(color(context, android.R.color.white))
        // This is read once per build, so the rows only show a change after refreshPage recreates
        // the view.
        val selectedMode = AppPrefs.getInstance().voice.punctuationMode.getValue()
        val options = listOf(
            VoicePunctuationMode.Smart to getString(R.string.voice_punctuation_smart),
            VoicePunctuationMode.Space to getString(R.string.voice_punctuation_space),
            VoicePunctuationMode.Full to getString(R.string.voice_punctuation_full),
        )
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                options.forEachIndexed { index, (mode, label) ->
                    if (index > 0) {
                        addView(
                            View(context).apply { setBackgroundColor(color(context, R.color.zb_line)) },
                            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 1)).apply {
                                marginStart = dp(context, 16)
                                marginEnd = dp(context, 16)
                            },
                        )
                    }
                    addView(
                        optionRow(context, label, mode, mode == selectedMode),
                        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 66)),
                    )
                }
            },
        )
    }

    private fun optionRow(
        context: Context,
        label: String,
        mode: VoicePunctuationMode,
        selected: Boolean,
    ) = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(context, 16), 0, dp(context, 16), 0)
        isClickable = true
        isFocusable = true
        // The description joins the label and a selection-state word, so screen readers announce
        // the choice without depending on the check mark glyph.
        contentDescription = "$label，${if (selected) "已选择" else "未选择"}"
        setOnClickListener {
            AppPrefs.getInstance().voice.punctuationMode.setValue(mode)
            // Clicking the row that is already selected still writes the value and rebuilds the
            // page.
            refreshPage()
        }
        addView(context.text(label, 15, R.color.zb_ink, 500, 21), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        addView(
            context.text(if (selected) "✓" else "", 22, R.color.zb_blue, 700).apply {
                gravity = Gravity.CENTER
            },
            LinearLayout.LayoutParams(dp(context, 32), dp(context, 40)),
        )
    }

    /**
     * Detaching and then attaching destroys this fragment's view and creates it again, which calls
     * onCreateView once more. commitNow runs each transaction at once, so the detach finishes
     * before the attach. The fragment must be attached to a FragmentManager when this is called.
     */
    private fun refreshPage() {
        parentFragmentManager
            .beginTransaction()
            .detach(this)
            .commitNow()
        parentFragmentManager
            .beginTransaction()
            .attach(this)
            .commitNow()
    }
}
