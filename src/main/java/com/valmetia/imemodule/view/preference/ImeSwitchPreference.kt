package com.valmetia.imemodule.view.preference

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import androidx.preference.PreferenceViewHolder
import androidx.preference.TwoStatePreference

/**
 * A switch row whose widget may be any checkable view (the app's switch is a styled check box).
 * Tapping the row toggles the value; the widget only shows it.
 */
class ImeSwitchPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : TwoStatePreference(context, attrs) {
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val widget = holder.findViewById(android.R.id.checkbox)
            ?: (holder.findViewById(android.R.id.widget_frame) as? ViewGroup)?.let(::firstCheckable)
        (widget as? Checkable)?.isChecked = isChecked
        widget?.isClickable = false
        widget?.isFocusable = false
    }

    private fun firstCheckable(group: ViewGroup): View? {
        for (index in 0 until group.childCount) {
            val child = group.getChildAt(index)
            if (child is Checkable) return child
            if (child is ViewGroup) firstCheckable(child)?.let { return it }
        }
        return null
    }
}
