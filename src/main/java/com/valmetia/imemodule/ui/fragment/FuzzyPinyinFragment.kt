package com.valmetia.imemodule.ui.fragment

import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.valmetia.imemodule.R
import com.valmetia.imemodule.application.Launcher
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.ui.main.dp
import com.valmetia.imemodule.ui.main.rounded
import com.valmetia.imemodule.ui.main.text
import com.valmetia.inputmethod.fuzzy.FuzzyPinyinPair

class FuzzyPinyinFragment : Fragment() {
    /**
     * Set by any toggle and cleared in onStop, so the configuration is applied once per visit, not
     * once per switch.
     */
    private var configurationDirty = false

    private val preferences get() = AppPrefs.getInstance().fuzzyPinyin

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val context = requireContext()
        val scrollView = NestedScrollView(context).apply {
            clipToPadding = false
            overScrollMode = View.OVER_SCROLL_NEVER
            isFillViewport = true
            setBackgroundColor(ContextCompat.getColor(context, android.R.color.white))
            setPadding(0, context.dp(18), 0, context.dp(30))
        }
        ViewCompat.setOnApplyWindowInsetsListener(scrollView) { view, insets ->
            val navHeight = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            view.setPadding(0, context.dp(18), 0, context.dp(30) + navHeight)
            insets
        }

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        FuzzyPinyinPair.groups.forEachIndexed { index, pairs ->
            content.addView(
                createGroup(pairs),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    marginStart = context.dp(16)
                    marginEnd = context.dp(16)
                    // Only the gaps between groups get a top margin; the first group sits on the
                    // scroll view's 18 dp top padding.
                    if (index > 0) topMargin = context.dp(14)
                }
            )
        }
        scrollView.addView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return scrollView
    }

    private fun createGroup(pairs: List<FuzzyPinyinPair>): View {
        val context = requireContext()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = context.rounded(android.R.color.white, 16, R.color.zb_line)
            pairs.forEach { pair -> addView(createPairRow(pair)) }
        }
    }

    private fun createPairRow(pair: FuzzyPinyinPair): View {
        val context = requireContext()
        lateinit var switchControl: AppCompatCheckBox
        switchControl = AppCompatCheckBox(context).apply {
            id = View.generateViewId()
            layoutParams = LinearLayout.LayoutParams(context.dp(42), context.dp(24))
            background = ContextCompat.getDrawable(context, R.drawable.zb_switch_control)
            buttonDrawable = null
            gravity = Gravity.CENTER
            minWidth = 0
            minHeight = 0
            // Set before the listener is attached, so loading the stored value neither writes it
            // back nor marks the configuration dirty.
            isChecked = preferences.preference(pair).value
            setOnCheckedChangeListener(pairToggleListener(pair))
        }
        return LinearLayout(context).apply {
            minimumHeight = context.dp(64)
            gravity = Gravity.CENTER_VERTICAL
            orientation = LinearLayout.HORIZONTAL
            setPadding(context.dp(24), 0, context.dp(16), 0)
            isClickable = true
            isFocusable = true
            contentDescription = pair.displayLabel
            // Flipping the checkbox fires its change listener, so a row tap and a direct switch
            // tap are saved the same way.
            setOnClickListener { switchControl.isChecked = !switchControl.isChecked }
            addView(
                context.text(pair.displayLabel, 15, weight = 500, lineSpacing = 20).apply {
                    gravity = Gravity.CENTER_VERTICAL
                },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            )
            addView(switchControl)
        }
    }

    private fun pairToggleListener(pair: FuzzyPinyinPair) =
        CompoundButton.OnCheckedChangeListener { _, checked ->
            preferences.preference(pair).value = checked
            // Turning any pair on also turns on the master switch; turning pairs off never turns
            // the master switch off.
            if (checked && !preferences.enabled.value) {
                preferences.enabled.value = true
            }
            configurationDirty = true
        }

    override fun onStop() {
        // Device-encrypted storage exists only from API 24; this runs on every stop, even when
        // nothing changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            AppPrefs.getInstance().syncToDeviceEncryptedStorage()
        }
        if (configurationDirty) {
            // Cleared before applying, so a later stop with no new toggles does not apply the
            // configuration again.
            configurationDirty = false
            Launcher.instance.applyFuzzyPinyinConfiguration()
        }
        super.onStop()
    }
}
