/*
 * Builds the settings list as rounded cards: before the list is created, every category and row in
 * the preference tree gets custom layouts, and switch and seek-bar widgets get custom widget
 * layouts. The list is then padded and wrapped in a white frame, and an item decoration is added.
 * That decoration splits adapter items into runs of non-category rows and paints each run as one
 * outlined rounded card, with inset dividers between its rows. Dialog requests first go through
 * the usual callback chain, and only then fall back to this module's own dialogs for edit-text and
 * list preferences.
 */
package com.valmetia.imemodule.ui.fragment.base

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceGroupAdapter
import androidx.preference.SeekBarPreference
import androidx.preference.SwitchPreference
import androidx.preference.SwitchPreferenceCompat
import androidx.recyclerview.widget.RecyclerView
import com.valmetia.imemodule.R
import com.valmetia.imemodule.view.preference.FuzzyPinyinEntryPreference
import com.valmetia.imemodule.view.preference.ImeSwitchPreference
import com.valmetia.imemodule.view.widget.applyNavBarInsetsBottomPadding

/**
 * Preference host that draws each group of rows between categories as a rounded card.
 */
abstract class CsPreferenceFragment : PreferenceFragmentCompat() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Layouts are assigned before the superclass builds the list, so the rows are created with
        // them.
        stylePreferenceTree(preferenceScreen)
        val preferenceView = super.onCreateView(inflater, container, savedInstanceState)
        listView.apply {
            // With clipping off, rows and cards keep drawing into the top and bottom padding while
            // the list scrolls.
            clipToPadding = false
            overScrollMode = View.OVER_SCROLL_NEVER
            setDivider(null)
            // Horizontal padding is kept as it is, and top and bottom become 2dp and 24dp; at a
            // density of 2.0 that is 4px and 48px.
            setPadding(
                paddingLeft,
                dp(2),
                paddingRight,
                dp(24),
            )
            addItemDecoration(SettingsCardDecoration())
        }
        listView.applyNavBarInsetsBottomPadding()
        // The 6dp bottom margin leaves a strip of this white frame below the list.
        return FrameLayout(requireContext()).apply {
            setBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.white))
            addView(
                preferenceView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                ).apply { setMargins(0, 0, 0, dp(6)) },
            )
        }
    }

    /**
     * Only categories are descended into, and each receives the category layout.
     * FuzzyPinyinEntryPreference keeps its own row layout, and every other preference gets the row
     * layout.
     */
    private fun stylePreferenceTree(group: PreferenceGroup) {
        for (index in 0 until group.preferenceCount) {
            val preference = group.getPreference(index)
            when (preference) {
                is PreferenceCategory -> {
                    preference.layoutResource = R.layout.preference_zb_category
                    stylePreferenceTree(preference)
                }
                is FuzzyPinyinEntryPreference -> Unit
                else -> preference.layoutResource = R.layout.preference_zb_row
            }
            // The widget layout is chosen separately from the row layout. Types not listed here
            // keep their existing widget.
            when (preference) {
                is ImeSwitchPreference,
                is SwitchPreferenceCompat,
                is SwitchPreference,
                -> preference.widgetLayoutResource = R.layout.preference_widget_zb_switch
                is SeekBarPreference -> preference.widgetLayoutResource = R.layout.preference_widget_zb_seekbar
            }
        }
    }

    /**
     * Converts dp to pixels and truncates toward zero; for example, 16dp at a density of 2.75
     * gives 44px, and 1dp at 1.5 gives 1px.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * Asks, in order, the callback fragment, this fragment and each of its ancestors, the context
     * and the activity, and stops at the first one that returns true.
     */
    override fun onDisplayPreferenceDialog(preference: Preference) {
        var handled = false
        if (callbackFragment is OnPreferenceDisplayDialogCallback) {
            handled = (callbackFragment as OnPreferenceDisplayDialogCallback)
                .onPreferenceDisplayDialog(this, preference)
        }
        var caller: Fragment? = this
        while (!handled && caller != null) {
            if (caller is OnPreferenceDisplayDialogCallback) {
                handled = caller.onPreferenceDisplayDialog(this, preference)
            }
            caller = caller.parentFragment
        }
        if (!handled && context is OnPreferenceDisplayDialogCallback) {
            handled = (context as OnPreferenceDisplayDialogCallback)
                .onPreferenceDisplayDialog(this, preference)
        }
        if (!handled && activity is OnPreferenceDisplayDialogCallback) {
            handled = (activity as OnPreferenceDisplayDialogCallback)
                .onPreferenceDisplayDialog(this, preference)
        }
        if (handled) return
        // If a fragment is already registered under this class name, a dialog is already showing,
        // so a second one is not stacked on top.
        if (parentFragmentManager.findFragmentByTag(javaClass.name) != null) return

        // Only edit-text and list preferences get a dialog here; any other preference type that
        // reaches this point throws.
        val dialogFragment = when (preference) {
            is EditTextPreference -> CsEditTextPreferenceDialogFragment.newInstance(preference.key)
            is ListPreference -> CsListPreferenceDialogFragment.newInstance(preference.key)
            else -> throw IllegalArgumentException(
                "Cannot display dialog for an unknown Preference type: " +
                    preference.javaClass.name
            )
        }
        dialogFragment.apply {
            setTargetFragment(this@CsPreferenceFragment, 0)
            // This is shown under the same tag that the check above looks for.
            show(this@CsPreferenceFragment.parentFragmentManager, this@CsPreferenceFragment.javaClass.name)
        }
    }

    private inner class SettingsCardDecoration : RecyclerView.ItemDecoration() {
        /**
         * Fill and stroke draw the same rounded rect, so each card gets a white body with a 1dp
         * outline.
         */
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(requireContext(), android.R.color.white)
            style = Paint.Style.FILL
        }
        private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(requireContext(), R.color.zb_line)
            style = Paint.Style.STROKE
            strokeWidth = dp(1).toFloat()
        }
        /**
         * This paint keeps the default fill style, which drawLine still renders as a 1dp line.
         */
        private val divider = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(requireContext(), R.color.zb_line)
            strokeWidth = dp(1).toFloat()
        }

        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            // Without a PreferenceGroupAdapter there are no items to group, so nothing is drawn.
            val adapter = parent.adapter as? PreferenceGroupAdapter ?: return
            // Cards are inset 16dp from each side with 16dp corners, and dividers are inset
            // further, to 32dp.
            val left = dp(16).toFloat()
            val right = parent.width - dp(16).toFloat()
            val radius = dp(16).toFloat()

            // Category items are skipped, and each stretch of non-category items becomes one run.
            // For example, [Category, A, B, C, Category, D] gives runs 1..3 and 5..5.
            var start = 0
            while (start < adapter.itemCount) {
                if (adapter.getItem(start) is PreferenceCategory) {
                    start++
                    continue
                }
                var end = start
                while (end + 1 < adapter.itemCount &&
                    adapter.getItem(end + 1) !is PreferenceCategory
                ) {
                    end++
                }

                // Either view is null when its position is not laid out on screen.
                val firstView = parent.layoutManager?.findViewByPosition(start)
                val lastView = parent.layoutManager?.findViewByPosition(end)
                // If one end of a run is scrolled away, that edge falls back to the list's padding
                // edge so the card keeps going past the viewport. A run with no row on screen
                // draws nothing.
                val runVisible = (0 until parent.childCount).any {
                    parent.getChildAdapterPosition(parent.getChildAt(it)) in start..end
                }
                if (runVisible) {
                    val top = (firstView?.top ?: parent.paddingTop).toFloat()
                    val bottom = (lastView?.bottom ?: (parent.height - parent.paddingBottom)).toFloat()
                    // A run whose computed height is zero or negative draws no card, though its
                    // dividers are still drawn.
                    if (bottom > top) {
                        val rect = RectF(left, top, right, bottom)
                        canvas.drawRoundRect(rect, radius, radius, fill)
                        canvas.drawRoundRect(rect, radius, radius, stroke)
                    }
                    // A divider goes under every row of the run except the last; for run 1..3 that
                    // means under rows 1 and 2. Rows that are off screen are skipped.
                    for (position in start until end) {
                        val view = parent.layoutManager?.findViewByPosition(position) ?: continue
                        canvas.drawLine(
                            dp(32).toFloat(),
                            view.bottom.toFloat(),
                            (parent.width - dp(32)).toFloat(),
                            view.bottom.toFloat(),
                            divider,
                        )
                    }
                }

                // Moves past the run, so the next item checked is either a category or the end of
                // the list.
                start = end + 1
            }
        }
    }
}
