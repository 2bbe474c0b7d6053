/*
 * Builds an editor screen in code for one of two stored skill texts and saves the text back. The
 * "skillKind" argument picks both the preference and the hint. An exact "customer-analysis"
 * selects the customer analysis preference, and any other value, including a missing argument,
 * selects the copywriting one. A scrolling text area sits under a save bar laid over the bottom of
 * the same FrameLayout, and the bar grows with the navigation bar inset. Saving writes the text,
 * hides the keyboard and returns to the home destination.
 */
package com.valmetia.imemodule.ui.main

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.valmetia.imemodule.R
import com.valmetia.imemodule.prefs.AppPrefs

class SkillSettingsFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = requireContext()
        // The literal key has the same text as ARG_KIND below, so arguments built with that
        // constant are found here.
        val skillKind = arguments?.getString("skillKind")
        val isCopywriting = skillKind != "customer-analysis"
        val hint = if (isCopywriting) {
            "请粘贴写话术 Skill 的使用说明、语气偏好或回复规则"
        } else {
            "请粘贴沟通回顾 skill 的分析规则、关注重点或输出要求"
        }
        // The same preference object fills the field here and is written again by the save button,
        // so reading and saving always use the kind chosen above.
        val preference = if (isCopywriting) {
            AppPrefs.getInstance().`internal`.copywritingSkill
        } else {
            AppPrefs.getInstance().`internal`.customerAnalysisSkill
        }

        val root = FrameLayout(context).apply {
            setBackgroundColor(color(context, android.R.color.white))
        }

        val skillInput = EditText(context).apply {
            // The field starts from the stored value, and nothing is written until save is tapped,
            // so leaving the screen any other way discards the edits.
            setText(preference.value)
            this.hint = hint
            textSize = 16f
            setTextColor(color(context, R.color.zb_ink))
            setHintTextColor(Color.rgb(157, 167, 183))
            gravity = Gravity.TOP or Gravity.START
            includeFontPadding = false
            val padding = dp(context, 16)
            setPadding(padding, padding, padding, padding)
            background = context.getDrawable(com.valmetia.imemodule.R.drawable.bg_skill_textarea)
            // The multi-line flag makes Enter insert new lines instead of acting as an action key,
            // and sentences start capitalised.
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
        root.addView(
            NestedScrollView(context).apply {
                // Filling the viewport lets short content still stretch to the screen height, and
                // turning off clipToPadding lets the text area draw into the bottom padding while
                // scrolling.
                isFillViewport = true
                clipToPadding = false
                addView(
                    LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        // The bottom padding of dp(context, 104) is larger than the save bar's
                        // dp(context, 80) height, so the end of the text area can be scrolled out
                        // from under the overlaid bar when there is no extra inset.
                        setPadding(
                            dp(context, 16),
                            dp(context, 20),
                            dp(context, 16),
                            dp(context, 104)
                        )
                        // The text area has a fixed height of dp(context, 520) rather than
                        // wrapping its content, so it does not grow with its text.
                        addView(
                            skillInput,
                            LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                dp(context, 520)
                            )
                        )
                    }
                )
            },
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        // The save bar is added second so it draws above the scroll view, and the insets listener
        // below finds it at index 1, so this add order must stay as it is.
        root.addView(
            LinearLayout(context).apply {
                gravity = Gravity.TOP
                setPadding(dp(context, 16), dp(context, 14), dp(context, 16), dp(context, 18))
                setBackgroundColor(color(context, android.R.color.white))
                addView(
                    context.text("保存", 16, android.R.color.white, 650).apply {
                        gravity = Gravity.CENTER
                        background = context.rounded(R.color.zb_blue, 12)
                        isClickable = true
                        isFocusable = true
                        setOnClickListener {
                            // The text is saved exactly as typed, without trimming, and an empty
                            // field stores an empty string.
                            preference.value = skillInput.text.toString()
                            skillInput.clearFocus()
                            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                                .hideSoftInputFromWindow(skillInput.windowToken, 0)
                            Toast.makeText(context, "已保存", Toast.LENGTH_SHORT).show()
                            val navController = findNavController()
                            // This pops back to an existing home entry and keeps it; if home is
                            // not on the back stack, popBackStack returns false and a fresh
                            // navigate is used instead.
                            if (!navController.popBackStack(R.id.homeFragment, false)) {
                                navController.navigate(R.id.homeFragment)
                            }
                        }
                    },
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dp(context, 48)
                    )
                )
            },
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(context, 80),
                Gravity.BOTTOM
            )
        )
        // The listener extends the bar by the navigation bar height instead of moving it. With a
        // 48 px inset, the bottom padding becomes dp(context, 18) + 48 and the height becomes
        // dp(context, 80) + 48, so the button keeps its place above the system bar. The values are
        // rebuilt from the fixed numbers each time, so repeated dispatches do not add up.
        ViewCompat.setOnApplyWindowInsetsListener(root.getChildAt(1)) { view, insets ->
            val bottomInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            view.setPadding(
                dp(context, 16),
                dp(context, 14),
                dp(context, 16),
                dp(context, 18) + bottomInset
            )
            view.layoutParams = (view.layoutParams as FrameLayout.LayoutParams).apply {
                height = dp(context, 80) + bottomInset
            }
            // The insets are returned unconsumed, so other views still receive them.
            insets
        }
        return root
    }

    /**
     * These are the argument key and kind values; onCreateView compares against the same literal
     * strings, so their text must stay in step.
     */
    companion object {
        const val ARG_KIND = "skillKind"
        const val KIND_COPYWRITING = "copywriting"
        const val KIND_CUSTOMER_ANALYSIS = "customer-analysis"
    }
}
