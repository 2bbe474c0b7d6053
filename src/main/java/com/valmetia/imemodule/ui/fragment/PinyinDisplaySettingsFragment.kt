/*
 * Builds a scrolling settings screen that offers two pinyin display modes, each as a tappable card
 * with a mock keyboard preview and a check-mark indicator. onCreateView builds both cards through
 * createChoice, stores their views in the choices map, and then shows the stored mode as selected
 * through updateSelection. Tapping a card calls select, which writes the preference and shows a
 * toast only when the mode actually changes, then restyles every card. updateSelection can only
 * reach cards already in choices, so the map must be filled before the first call.
 */
package com.valmetia.imemodule.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.material.card.MaterialCardView
import com.valmetia.imemodule.R
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.prefs.behavior.PinyinDisplayMode
import com.valmetia.imemodule.ui.main.color
import com.valmetia.imemodule.ui.main.dp
import com.valmetia.imemodule.ui.main.rounded
import com.valmetia.imemodule.ui.main.sectionTitle
import com.valmetia.imemodule.ui.main.text
import com.valmetia.imemodule.utils.toast

/**
 * Pinyin display settings. Its radio-style choice persists directly to the
 * existing PinyinDisplayMode preference.
 */
class PinyinDisplaySettingsFragment : Fragment() {
    /**
     * Keeps the three views whose look depends on selection, so updateSelection can restyle them
     * without searching the view tree.
     */
    private data class ChoiceView(
        val card: MaterialCardView,
        val indicator: TextView,
        val label: TextView,
    )

    /**
     * Keyed by mode and filled in onCreateView, so a later onCreateView overwrites both entries
     * with the new views.
     */
    private val choices = mutableMapOf<PinyinDisplayMode, ChoiceView>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(16), context.dp(18), context.dp(16), context.dp(30))
        }

        // 显示位置 section.
        content.addView(context.sectionTitle("显示位置"))
        val inputField = createChoice(context, PinyinDisplayMode.InputField)
        val candidateBar = createChoice(context, PinyinDisplayMode.CandidateBar)
        /**
         * Both choices must be registered before the updateSelection call below, or the stored
         * mode would not be marked when the screen opens.
         */
        choices[PinyinDisplayMode.InputField] = inputField
        choices[PinyinDisplayMode.CandidateBar] = candidateBar
        content.addView(inputField.card, fullWidthParams())
        /**
         * Only the second card gets a top margin, which leaves a gap between the two cards.
         */
        content.addView(candidateBar.card, fullWidthParams(topMargin = context.dp(12)))

        content.addView(
            context.text(
                getString(R.string.pinyin_display_explanation),
                13,
                R.color.zb_body,
                lineHeight = 21,
            ).apply {
                setPadding(context.dp(16), context.dp(14), context.dp(16), context.dp(14))
                background = context.rounded(android.R.color.white, 16, R.color.zb_line)
            },
            fullWidthParams(topMargin = context.dp(20)),
        )

        /**
         * Marks the stored mode at open time without calling select, so no preference write and no
         * toast happen here.
         */
        updateSelection(AppPrefs.getInstance().input.pinyinDisplayMode.value)
        return ScrollView(context).apply {
            // Lets the content stretch to the viewport height when it is shorter than the screen.
            isFillViewport = true
            overScrollMode = View.OVER_SCROLL_NEVER
            setBackgroundColor(context.color(android.R.color.white))
            addView(content)
        }
    }

    private fun createChoice(context: Context, mode: PinyinDisplayMode): ChoiceView {
        val indicator = context.text("○", 18, R.color.zb_muted, 500).apply {
            gravity = Gravity.CENTER
        }
        // Any mode other than InputField falls through to the candidate-bar string, so a new enum
        // value would reuse that label.
        val label = context.text(
            getString(
                if (mode == PinyinDisplayMode.InputField) R.string.pinyin_display_input_field
                else R.string.pinyin_display_candidate_bar,
            ),
            15,
            weight = 500,
            lineHeight = 20,
        ).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        val selectionRow = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            orientation = LinearLayout.HORIZONTAL
            setPadding(context.dp(12), 0, context.dp(12), 0)
            // The indicator is 28 wide and 52 tall, the same height as the row, so the glyph stays
            // vertically centred.
            addView(indicator, LinearLayout.LayoutParams(context.dp(28), context.dp(52)))
            addView(
                label,
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = context.dp(8)
                },
            )
        }
        val cardContent = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(12), context.dp(12), context.dp(12), 0)
            // The preview height is fixed so both cards line up.
            addView(createPreview(context, mode), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, context.dp(126)))
            addView(selectionRow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, context.dp(52)))
        }
        return MaterialCardView(context).apply {
            radius = context.dp(16).toFloat()
            strokeWidth = context.dp(1)
            cardElevation = 0f
            setCardBackgroundColor(context.color(android.R.color.white))
            isClickable = true
            isFocusable = true
            addView(cardContent)
            // Each listener captures its own mode, so a tap always selects the mode of the card
            // that was tapped.
            setOnClickListener { select(mode) }
        }.let { card -> ChoiceView(card, indicator, label) }
    }

    private fun createPreview(context: Context, mode: PinyinDisplayMode): View {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(context.dp(12), context.dp(10), context.dp(12), context.dp(10))
            background = context.rounded(R.color.zb_surface, 12)

            // In InputField mode the pinyin sits inside the mock text box with a cursor glyph; in
            // CandidateBar mode the box stays empty and the pinyin appears on a separate row below
            // it.
            val inputField = context.text(
                if (mode == PinyinDisplayMode.InputField) "you zan shu ru fa│" else "",
                14,
                R.color.zb_body,
                lineHeight = 20,
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(context.dp(10), 0, context.dp(8), 0)
                background = context.rounded(android.R.color.white, 8, R.color.zb_line)
            }
            addView(inputField, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, context.dp(42)))

            // This extra 28-tall row exists only in the CandidateBar preview.
            if (mode == PinyinDisplayMode.CandidateBar) {
                addView(
                    context.text(
                        "you'zan'shu'ru'fa",
                        12,
                        R.color.zb_body,
                        lineHeight = 18,
                    ).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(context.dp(4), 0, 0, 0)
                    },
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, context.dp(28)),
                )
            }

            val candidateText = "有赞输入法   有赞   友赞"
            val candidates = context.text(
                candidateText,
                12,
                R.color.zb_muted,
                lineHeight = 18,
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
                maxLines = 1
                setPadding(context.dp(4), 0, 0, 0)
            }
            addView(
                candidates,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, context.dp(34)).apply {
                    // With no pinyin row, InputField uses an 18 margin instead, so its rows total
                    // 42 + 18 + 34 = 94 against 104 for CandidateBar.
                    topMargin = if (mode == PinyinDisplayMode.InputField) context.dp(18) else 0
                },
            )
        }
    }

    private fun select(mode: PinyinDisplayMode) {
        val pref = AppPrefs.getInstance().input.pinyinDisplayMode
        // Tapping the card that is already selected skips the write and the toast, but
        // updateSelection still runs.
        if (pref.value != mode) {
            pref.value = mode
            requireContext().toast(R.string.pinyin_display_saved)
        }
        updateSelection(mode)
    }

    private fun updateSelection(selected: PinyinDisplayMode) {
        choices.forEach { (mode, views) ->
            val isSelected = mode == selected
            // The selected card gets a blue stroke, blue tick and blue label; the other card gets
            // the line stroke, a muted circle and an ink-coloured label.
            views.card.strokeColor = requireContext().color(if (isSelected) R.color.zb_blue else R.color.zb_line)
            views.indicator.text = if (isSelected) "✓" else "○"
            views.indicator.setTextColor(requireContext().color(if (isSelected) R.color.zb_blue else R.color.zb_muted))
            views.label.setTextColor(requireContext().color(if (isSelected) R.color.zb_blue else R.color.zb_ink))
            // Builds the description from the label's current text, so accessibility services read
            // out the mode name together with its selected or unselected state.
            views.card.contentDescription = getString(
                if (isSelected) R.string.pinyin_display_selected_description
                else R.string.pinyin_display_unselected_description,
                views.label.text,
            )
        }
    }

    /**
     * The top margin is used unchanged as a pixel value, because LayoutParams margins are measured
     * in pixels.
     */
    private fun fullWidthParams(topMargin: Int = 0): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            this.topMargin = topMargin
        }
}
