/*
 * Builds a scrolling clipboard settings screen in code, with two cards that each pair text with a
 * switch bound to a clipboard preference. The first switch writes its preference on every toggle,
 * and its card also shows a mock preview. The second switch writes only when turned off. Turning
 * it on opens a consent dialog, and only accepting writes the preference. Whatever the dialog
 * outcome, the fragment detaches and reattaches itself, so onCreateView rebuilds both switches
 * from the stored values. This also puts a switch the user turned on but declined back to off.
 */
package com.valmetia.imemodule.ui.fragment

import android.content.Context
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.setPadding
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.google.android.material.card.MaterialCardView
import com.valmetia.imemodule.R
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.ui.main.color
import com.valmetia.imemodule.ui.main.dp
import com.valmetia.imemodule.ui.main.rounded
import com.valmetia.imemodule.ui.main.text

class ClipboardSettingsFragment : Fragment() {
    /**
     * Preference values are read only here, when the view is built. A switch changes its stored
     * value only through its onToggle callback.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val clipboard = AppPrefs.getInstance().clipboard
        val root = NestedScrollView(context).apply {
            // Stretches the content to the full viewport height when it is shorter than the
            // screen.
            isFillViewport = true
            overScrollMode = View.OVER_SCROLL_NEVER
            setBackgroundColor(context.color(android.R.color.white))
        }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(16), context.dp(18), context.dp(16), context.dp(30))
        }
        // The first card gets default layout params with no top margin. It passes the setter
        // reference, so each toggle is written straight to the preference.
        content.addView(toggleCard(
            context,
            "\u5728\u5019\u9009\u680f\u5feb\u901f\u4f7f\u7528\u590d\u5236\u7684\u5185\u5bb9",
            "\u590d\u5236\u540e\u5728\u5019\u9009\u680f\u663e\u793a\uff0c\u65b9\u4fbf\u5feb\u901f\u8f93\u5165",
            clipboard.clipboardSuggestion.value,
            clipboard.clipboardSuggestion::setValue,
            clipboardSuggestionPreview(context)
        ))
        // Turning this switch on does not write anything. The switch stays visually on until the
        // dialog result triggers a rebuild.
        content.addView(toggleCard(
            context,
            "\u526a\u8d34\u677f\u5386\u53f2\u8bb0\u5f55",
            null,
            clipboard.clipboardListening.value,
            { enabled ->
                // Enabling history requires explicit consent first
                if (enabled) showHistoryConsent() else clipboard.clipboardListening.setValue(false)
            }
        ), sectionParams(context))
        root.addView(content)
        return root
    }

    private fun toggleCard(
        context: Context,
        title: String,
        summary: String?,
        checked: Boolean,
        onToggle: (Boolean) -> Unit,
        preview: View? = null
    ): MaterialCardView {
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        val copy = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(context.text(title, 15, weight = 500, lineHeight = 21))
            if (summary != null) {
                addView(context.text(summary, 11, R.color.zb_muted, lineHeight = 16).apply {
                    setPadding(0, context.dp(4), 0, 0)
                })
            }
        }
        // Zero width with weight 1 lets the text column take all the remaining width, which pushes
        // the switch to the end of the row.
        row.addView(copy, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        val switch = SwitchCompat(context).apply {
            isChecked = checked
            contentDescription = if (checked) "\u5df2\u5f00\u542f" else "\u5df2\u5173\u95ed"
            // The listener is attached after isChecked is set, so the initial state does not call
            // onToggle. The description is updated before onToggle, so it already matches the new
            // state when the callback runs.
            setOnCheckedChangeListener { _, enabled ->
                contentDescription = if (enabled) "\u5df2\u5f00\u542f" else "\u5df2\u5173\u95ed"
                onToggle(enabled)
            }
        }
        // The switch gets a fixed height of 44dp, whatever its own measured size.
        row.addView(switch, LinearLayout.LayoutParams(WRAP_CONTENT, context.dp(44)).apply {
            marginStart = context.dp(12)
        })
        val inner = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(16))
            addView(row)
            if (preview != null) {
                // The preview has a fixed height of 132dp. Its inner spacer absorbs whatever
                // height the text field and key row leave over.
                addView(preview, LinearLayout.LayoutParams(MATCH_PARENT, context.dp(132)).apply {
                    topMargin = context.dp(14)
                })
            }
        }
        return MaterialCardView(context).apply {
            radius = context.dp(16).toFloat()
            strokeWidth = context.dp(1)
            strokeColor = context.color(R.color.zb_line)
            cardElevation = 0f
            setCardBackgroundColor(context.color(android.R.color.white))
            addView(inner)
        }
    }

    private fun clipboardSuggestionPreview(context: Context): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(context.dp(12))
        background = context.rounded(R.color.zb_surface, 10)
        addView(context.text(SpannableString("\u590d\u5236\u7684\u5185\u5bb9\u2502").apply {
            // The span runs from lastIndex to length, so it colours only the final character. For
            // an n-character string, that is n-1 to n.
            setSpan(
                ForegroundColorSpan(context.color(R.color.zb_blue)),
                lastIndex,
                length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }, 15, R.color.zb_ink, lineHeight = 20).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(context.dp(10), 0, context.dp(10), 0)
            background = context.rounded(android.R.color.white, 7, R.color.zb_line)
        }, LinearLayout.LayoutParams(MATCH_PARENT, context.dp(42)))
        // This zero-height view with weight 1 fills the leftover height, which pins the key row to
        // the bottom of the preview.
        addView(View(context), LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            // The ten views all have width 0 and weight 1, so they split the row evenly. Only
            // views after the first get a 4dp start margin, which leaves gaps between keys but
            // none at the outer edge.
            repeat(10) { index ->
                addView(View(context).apply {
                    background = context.rounded(android.R.color.white, 6, R.color.zb_line)
                }, LinearLayout.LayoutParams(0, context.dp(34), 1f).apply {
                    if (index > 0) marginStart = context.dp(4)
                })
            }
        }, LinearLayout.LayoutParams(MATCH_PARENT, context.dp(34)))
    }

    /**
     * Cancel, accept and dismissal all end in refreshPage. Accept stores true first, so the
     * rebuilt switch reads on. The other paths leave the stored value untouched, so the switch
     * goes back to off.
     */
    private fun showHistoryConsent() {
        AlertDialog.Builder(requireContext())
            .setTitle("\u5f00\u542f\u526a\u8d34\u677f\u5386\u53f2\u8bb0\u5f55")
            .setMessage(R.string.clipboard_history_consent)
            .setNegativeButton(android.R.string.cancel) { _, _ -> refreshPage() }
            .setPositiveButton("\u540c\u610f\u5e76\u5f00\u542f") { _, _ ->
                AppPrefs.getInstance().clipboard.clipboardListening.setValue(true)
                refreshPage()
            }
            .setOnCancelListener { refreshPage() }
            .show()
    }

    // Re-creates the view so the switches reflect the current preference values
    private fun refreshPage() {
        // Each commitNow runs synchronously, so the detach has finished before the attach starts.
        // The attach then calls onCreateView again.
        parentFragmentManager.beginTransaction().detach(this).commitNow()
        parentFragmentManager.beginTransaction().attach(this).commitNow()
    }

    /**
     * Only the second card uses these params, and they add a 12dp gap below the first card.
     */
    private fun sectionParams(context: Context) = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
        topMargin = context.dp(12)
    }
}
