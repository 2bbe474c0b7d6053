/*
 * Builds the sidebar symbol keyboard view in code: a header block with two centered images above a
 * tab strip, and a paged area below it. The pages come from SidebarSymbolAdapter.
 * TabLayoutMediator keeps the tabs and pages in step and sets each tab title from its position.
 * The header block sits at the top of an outer ConstraintLayout, and the pager fills the space
 * left under it.
 */
package com.valmetia.imemodule.ui.fragment

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.valmetia.imemodule.R
import splitties.resources.styledColor
import splitties.views.backgroundColor
import splitties.views.dsl.constraintlayout.below
import splitties.views.dsl.constraintlayout.bottomOfParent
import splitties.views.dsl.constraintlayout.constraintLayout
import splitties.views.dsl.constraintlayout.endOfParent
import splitties.views.dsl.constraintlayout.lParams
import splitties.views.dsl.constraintlayout.matchConstraints
import splitties.views.dsl.constraintlayout.startOfParent
import splitties.views.dsl.constraintlayout.topOfParent
import splitties.views.dsl.core.add
import splitties.views.dsl.core.matchParent
import splitties.views.dsl.core.wrapContent

/**
 * 侧边栏符号键盘
 */
class SidebarSymbolFragment : Fragment() {
    /**
     * Both views are only assigned inside onCreateView, so reading them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Converts dp to pixels by screen density; at density 2.0 this gives 20 px of padding and
        // a 160 px image height, with fractions truncated by toInt.
        val headerTopPadding = (10 * resources.displayMetrics.density).toInt()
        val imageHeight = (80 * resources.displayMetrics.density).toInt()

        // Header ImageViews
        val prefixPinyin = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // The image keeps a fixed height and takes its natural width, centered inside its
            // vertical wrapper.
            addView(ImageView(context).apply {
                setImageResource(R.drawable.skb_prefix_pinyin)
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, imageHeight
            ))
        }

        val prefixNumber = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(ImageView(context).apply {
                setImageResource(R.drawable.skb_prefix_number)
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, imageHeight
            ))
        }

        val topLinearLayout = LinearLayout(context).apply {
            // Zero width with weight 1 on both wrappers splits the row into two equal halves.
            addView(prefixPinyin, LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
            ))
            addView(prefixNumber, LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
            ))
            setPadding(0, headerTopPadding, 0, 0)
        }

        tabLayout = TabLayout(requireContext())
        viewPager = ViewPager2(requireContext()).apply {
            adapter = SidebarSymbolAdapter(this@SidebarSymbolFragment)
        }
        // Position 0 is titled pinyin and every other position number. attach throws if the pager
        // has no adapter, so the adapter must be set before this call.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = getString(
                when (position) {
                    0 -> R.string.sidebar_symbol_pinyin
                    else -> R.string.sidebar_symbol_number
                }
            )
        }.attach()


        val bottomConstraintLayout = requireContext().constraintLayout {
            add(topLinearLayout, lParams(matchParent, wrapContent) {
                startOfParent()
                endOfParent()
            })
            add(tabLayout, lParams(matchParent, wrapContent) {
                below(topLinearLayout)
                startOfParent()
                endOfParent()
                // Constraining the tabs to both the header row and the parent bottom makes the
                // wrap-content block hold exactly the images plus the tabs.
                bottomOfParent()
            })
            backgroundColor = context.styledColor(android.R.attr.colorPrimary)
            // One dp of elevation, converted to pixels, so the colored header draws a shadow over
            // the pager.
            elevation = 1f * resources.displayMetrics.density
        }

        // Main ConstraintLayout layout
        return requireContext().constraintLayout {
            // matchConstraints gives zero size, so the width is the span between the parent's
            // start and end.
            add(bottomConstraintLayout, lParams(matchConstraints, wrapContent) {
                topOfParent()
                startOfParent()
                endOfParent()
            })
            // The pager's height is whatever remains between the header block's bottom and the
            // parent's bottom.
            add(viewPager, lParams(matchConstraints, matchConstraints) {
                below(bottomConstraintLayout)
                startOfParent()
                endOfParent()
                bottomOfParent()
            })
        }
    }
}
