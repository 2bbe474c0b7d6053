package com.valmetia.imemodule.ui.main

import android.graphics.Outline
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.valmetia.imemodule.R
import com.valmetia.imemodule.expert.CommunicationExpert
import com.valmetia.imemodule.expert.ExpertAvatarLoader
import com.valmetia.imemodule.expert.ExpertSelectionStore

/**
 * The start screen: the experts chosen for the keyboard (each opens its introduction, the button
 * opens the picker) and the two skill texts.
 */
class HomeFragment : Fragment() {
    private var root: NestedScrollView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        NestedScrollView(requireContext()).also { root = it }

    override fun onResume() {
        super.onResume()
        // The selection may have changed on the picker, so the screen is rebuilt on every resume.
        root?.let(::render)
    }

    override fun onDestroyView() {
        root = null
        super.onDestroyView()
    }

    private fun render(scroll: NestedScrollView) {
        val context = requireContext()
        scroll.removeAllViews()
        scroll.isFillViewport = true
        scroll.setBackgroundResource(R.drawable.bg_main_home)
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(16), context.dp(56), context.dp(16), context.dp(30))
        }
        content.addView(context.text(getString(R.string.app_name), 26, weight = 700, lineHeight = 34))
        content.addView(context.text("选好沟通帮手，键盘里一键生成回复", 14, R.color.zb_body, lineHeight = 20), params(8))

        val experts = ExpertSelectionStore(context).selectedExperts()
        content.addView(context.sectionTitle("我的沟通帮手"), params(28))
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(12), context.dp(8), context.dp(12), context.dp(12))
            background = context.rounded(android.R.color.white, 16, R.color.zb_line)
        }
        if (experts.isEmpty()) {
            card.addView(context.text("还没有选择帮手", 14, R.color.zb_muted, lineHeight = 20).apply {
                gravity = Gravity.CENTER
                setPadding(0, context.dp(16), 0, context.dp(8))
            }, params(0))
        }
        experts.forEach { card.addView(expertRow(it)) }
        card.addView(context.text(if (experts.isEmpty()) "选择帮手" else "更换帮手", 15, R.color.zb_blue, 600, 20).apply {
            gravity = Gravity.CENTER
            background = context.rounded(R.color.zb_blue_soft, 12)
            isClickable = true
            setOnClickListener { findNavController().navigate(R.id.action_homeFragment_to_expertSelectionFragment) }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, context.dp(44)).apply { topMargin = context.dp(8) })
        content.addView(card, params(0))

        content.addView(context.sectionTitle("Skill"), params(28))
        val skills = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        skills.addView(skillTile("写话术 Skill", "回复的语气与规则", R.id.copywritingSkillFragment, SkillSettingsFragment.KIND_COPYWRITING),
            LinearLayout.LayoutParams(0, context.dp(112), 1f).apply { marginEnd = context.dp(6) })
        skills.addView(skillTile("沟通回顾 Skill", "客户分析的关注重点", R.id.customerAnalysisSkillFragment, SkillSettingsFragment.KIND_CUSTOMER_ANALYSIS),
            LinearLayout.LayoutParams(0, context.dp(112), 1f).apply { marginStart = context.dp(6) })
        content.addView(skills, params(0))
        scroll.addView(content)
    }

    private fun expertRow(expert: CommunicationExpert): View {
        val context = requireContext()
        return LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, context.dp(8), 0, context.dp(8))
            isClickable = true
            contentDescription = expert.name
            setOnClickListener { showExpertIntroDialog(context, expert, showSelect = false) }
            addView(ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                background = context.rounded(R.color.zb_surface, 99)
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) = outline.setOval(0, 0, view.width, view.height)
                }
                clipToOutline = true
                ExpertAvatarLoader.load(this, expert)
            }, LinearLayout.LayoutParams(context.dp(44), context.dp(44)))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(context.text(expert.name, 15, weight = 600, lineHeight = 21))
                addView(context.text(expert.description, 12, R.color.zb_muted, lineHeight = 17).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                })
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = context.dp(12) })
            addView(ImageView(context).apply {
                setImageResource(R.drawable.ic_main_chevron_right)
                setColorFilter(context.color(R.color.zb_muted))
            }, LinearLayout.LayoutParams(context.dp(18), context.dp(18)))
        }
    }

    private fun skillTile(title: String, summary: String, destination: Int, kind: String): View {
        val context = requireContext()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(14), context.dp(14), context.dp(14), context.dp(14))
            setBackgroundResource(R.drawable.bg_skill_tile)
            isClickable = true
            contentDescription = title
            setOnClickListener {
                findNavController().navigate(destination, Bundle().apply { putString(SkillSettingsFragment.ARG_KIND, kind) })
            }
            addView(ImageView(context).apply { setImageResource(R.drawable.ic_skill_star) }, LinearLayout.LayoutParams(context.dp(24), context.dp(24)))
            addView(context.text(title, 15, weight = 650, lineHeight = 21), params(10))
            addView(context.text(summary, 12, R.color.zb_muted, lineHeight = 17), params(4))
        }
    }

    private fun params(top: Int) = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
        topMargin = requireContext().dp(top)
    }
}
