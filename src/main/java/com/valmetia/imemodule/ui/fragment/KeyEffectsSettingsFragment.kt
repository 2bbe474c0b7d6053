package com.valmetia.imemodule.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.annotation.ArrayRes
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.google.android.material.card.MaterialCardView
import com.google.android.material.slider.LabelFormatter
import com.google.android.material.slider.Slider
import com.valmetia.imemodule.R
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.ui.main.color
import com.valmetia.imemodule.ui.main.dp
import com.valmetia.imemodule.ui.main.text
import com.valmetia.imemodule.view.preference.ManagedPreference
import kotlin.math.roundToInt

/**
 * 按键效果: the key sound volume and the key vibration strength, each a stepped slider whose steps
 * are the labels of [R.array.sound_labels] / [R.array.vibrate_labels] (the first step is off).
 */
open class KeyEffectsSettingsFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val setting = AppPrefs.getInstance().keyboardSetting
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(16), context.dp(18), context.dp(16), context.dp(30))
            addView(sliderCard(context, getString(R.string.button_sound_volume), R.array.sound_labels, setting.buttonSoundVolume))
            addView(
                sliderCard(context, getString(R.string.button_vibration_amplitude), R.array.vibrate_labels, setting.buttonVibrationAmplitude),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = context.dp(12)
                }
            )
        }
        return NestedScrollView(context).apply {
            isFillViewport = true
            overScrollMode = View.OVER_SCROLL_NEVER
            setBackgroundColor(context.color(android.R.color.white))
            addView(content)
        }
    }

    /** Step i of n stores i * 100 / (n - 1) percent; a stored value shows on its nearest step. */
    private fun sliderCard(context: Context, title: String, @ArrayRes labelsRes: Int, preference: ManagedPreference.PInt): View {
        val labels = resources.getStringArray(labelsRes)
        val last = labels.size - 1
        val label = context.text("", 13, R.color.zb_muted)
        val slider = Slider(context).apply {
            valueFrom = 0f
            valueTo = last.toFloat()
            stepSize = 1f
            value = (preference.value * last / 100f).roundToInt().coerceIn(0, last).toFloat()
            labelBehavior = LabelFormatter.LABEL_GONE
            trackHeight = context.dp(KeyEffectsSliderStyle.TRACK_HEIGHT_DP)
            thumbRadius = context.dp(KeyEffectsSliderStyle.THUMB_RADIUS_DP)
            label.text = labels[value.toInt()]
            addOnChangeListener { _, step, fromUser ->
                label.text = labels[step.toInt()]
                if (fromUser) preference.value = (step * 100 / last).roundToInt()
            }
        }
        return MaterialCardView(context).apply {
            radius = context.dp(16).toFloat()
            strokeWidth = context.dp(1)
            strokeColor = context.color(R.color.zb_line)
            cardElevation = 0f
            setCardBackgroundColor(context.color(android.R.color.white))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(context.dp(16), context.dp(14), context.dp(16), context.dp(10))
                addView(LinearLayout(context).apply {
                    addView(context.text(title, 15, weight = 500), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    addView(label)
                })
                addView(slider, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, context.dp(KeyEffectsSliderStyle.TRACK_HEIGHT_DP + 18)))
            })
        }
    }
}
