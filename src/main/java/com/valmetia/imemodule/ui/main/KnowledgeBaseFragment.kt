/*
 * Shows the stored knowledge bases as a two-column grid of cards, or a single create tile when
 * there are none. Tapping a card opens its detail screen, and the tile or the toolbar "＋" action
 * opens the create screen. render rebuilds the whole view tree inside the NestedScrollView made in
 * onCreateView. It runs on every resume and on every preference change that reaches the listener,
 * which is registered in onResume and removed in onPause. The toolbar action follows the same
 * resume/pause pairing, so both are active only while the fragment is resumed.
 */
package com.valmetia.imemodule.ui.main

import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.card.MaterialCardView
import com.valmetia.imemodule.R
import com.valmetia.imemodule.expert.CommunicationExpert
import com.valmetia.imemodule.expert.CommunicationExpertRepository
import com.valmetia.imemodule.expert.KnowledgeBaseStore
import com.valmetia.imemodule.expert.LocalKnowledgeBase
import com.valmetia.imemodule.ui.activity.SettingsActivity

class KnowledgeBaseFragment : Fragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView, so a change callback or resume that
     * arrives without a view skips render.
     */
    private var root: NestedScrollView? = null
    /**
     * The listener ignores which key changed and rebuilds the whole list on any change. This one
     * instance goes to both observe and stopObserving so the registration pairs up across the
     * lifecycle.
     */
    private val changes = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        root?.let(::render)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return NestedScrollView(requireContext()).also { view -> root = view }
    }

    override fun onResume() {
        super.onResume()
        KnowledgeBaseStore(requireContext()).observe(changes)
        (activity as? SettingsActivity)?.setToolbarAction("＋") { openCreate() }
        // Rebuilding here picks up edits made on the create or detail screens while the listener
        // was unregistered.
        root?.let(::render)
    }

    override fun onPause() {
        // This undoes the registration and toolbar action from onResume, so a paused fragment does
        // not rerender or keep the toolbar button.
        KnowledgeBaseStore(requireContext()).stopObserving(changes)
        (activity as? SettingsActivity)?.setToolbarAction(null, null)
        super.onPause()
    }

    override fun onDestroyView() {
        root = null
        super.onDestroyView()
    }

    private fun openCreate() {
        findNavController().navigate(R.id.action_knowledgeBaseFragment_to_knowledgeBaseEditFragment)
    }

    /**
     * Each call reads every item fresh from the store and clears the old children first, so
     * repeated calls replace the content instead of appending to it.
     */
    private fun render(scroll: NestedScrollView) {
        val context = requireContext()
        val items = KnowledgeBaseStore(context).all()
        scroll.removeAllViews()
        scroll.isFillViewport = true
        scroll.clipToPadding = false
        scroll.setBackgroundColor(color(context, android.R.color.white))
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 16), dp(context, 18), dp(context, 16), dp(context, 30))
        }
        content.addView(
            context.text("让帮手有依据地沟通。", 15, R.color.zb_body, lineHeight = 22),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(context, 20)
            }
        )
        // With no items, a tappable full-width tile is shown in place of the grid.
        if (items.isEmpty()) {
            content.addView(
                context.text("＋   新建第一条知识库", 15, R.color.zb_blue, 500, lineHeight = 22).apply {
                    gravity = Gravity.CENTER
                    background = context.rounded(android.R.color.white, 16, R.color.zb_line)
                    isClickable = true
                    isFocusable = true
                    setOnClickListener { openCreate() }
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 72))
            )
        } else {
            content.addView(
                GridLayout(context).apply {
                    columnCount = 2
                    alignmentMode = GridLayout.ALIGN_BOUNDS
                    items.forEachIndexed { index, item ->
                        addView(
                            card(item),
                            GridLayout.LayoutParams().apply {
                                // A zero width combined with the column weight of 1f below makes
                                // the two columns split the row width equally.
                                width = 0
                                height = dp(context, 176)
                                // The index maps to column index % 2 and row index / 2; for
                                // example, index 3 lands in column 1, row 1.
                                columnSpec = GridLayout.spec(index % 2, 1f)
                                rowSpec = GridLayout.spec(index / 2)
                                // Left cards get a 6dp end margin and right cards a 6dp start
                                // margin, giving a 12dp gutter. Every card from the second row on
                                // (index >= 2) gets a 12dp top margin.
                                setMargins(
                                    if (index % 2 == 0) 0 else dp(context, 6),
                                    if (index >= 2) dp(context, 12) else 0,
                                    if (index % 2 == 0) dp(context, 6) else 0,
                                    0,
                                )
                            }
                        )
                    }
                    // Pad an odd last row so the single card keeps half the width
                    if (items.size % 2 == 1) {
                        // With 3 items, this 1px-high spacer goes into row 3 / 2 = 1, column 1,
                        // beside the card at index 2.
                        addView(
                            View(context),
                            GridLayout.LayoutParams().apply {
                                width = 0
                                height = 1
                                columnSpec = GridLayout.spec(1, 1f)
                                rowSpec = GridLayout.spec(items.size / 2)
                            }
                        )
                    }
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            )
        }
        scroll.addView(content)
    }

    /**
     * Layers the title, an optional status line, the expert summary and a chevron inside one
     * FrameLayout, placed by gravity. A tap passes the item id under the key "knowledgeBaseId" to
     * the detail destination.
     */
    private fun card(item: LocalKnowledgeBase): View {
        val card = MaterialCardView(requireContext()).apply {
            radius = dp(requireContext(), 16).toFloat()
            strokeWidth = dp(requireContext(), 1)
            strokeColor = color(requireContext(), R.color.zb_line)
            cardElevation = 0f
            setCardBackgroundColor(color(requireContext(), android.R.color.white))
            isClickable = true
            isFocusable = true
            setOnClickListener {
                findNavController().navigate(
                    R.id.action_knowledgeBaseFragment_to_knowledgeBaseDetailFragment,
                    Bundle().apply { putString("knowledgeBaseId", item.id) }
                )
            }
        }
        val inner = FrameLayout(requireContext()).apply {
            clipToOutline = true
            setPadding(dp(requireContext(), 16), dp(requireContext(), 16), dp(requireContext(), 16), dp(requireContext(), 16))
        }
        val title = requireContext().text(item.title, 17, weight = 650, lineHeight = 24).apply {
            maxLines = 4
            ellipsize = TextUtils.TruncateAt.END
        }
        inner.addView(
            title,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START).apply {
                // The 22dp end margin keeps wrapped title text clear of the 18dp chevron pinned to
                // the top end.
                marginEnd = dp(requireContext(), 22)
            }
        )
        // mapNotNull drops any id that find resolves to null, so unknown experts are left out of
        // the summary rather than shown as blanks.
        val experts = item.expertIds.mapNotNull(CommunicationExpertRepository::find)
        // Any status other than "READY" adds a centred line. "PROCESSING" gets the in-progress
        // text, and every other value, including unexpected ones, gets the failure text.
        if (item.generationStatus != "READY") {
            inner.addView(
                requireContext().text(
                    if (item.generationStatus == "PROCESSING") "正在生成…" else "生成失败，请重新补充资料",
                    12,
                    R.color.zb_muted
                ),
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL)
            )
        }
        // The 24dp-high summary sits at the bottom of the fixed 176dp card, below the title and
        // status line.
        inner.addView(
            expertSummary(experts),
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(requireContext(), 24), Gravity.BOTTOM or Gravity.START)
        )
        inner.addView(
            ImageView(requireContext()).apply {
                setImageResource(R.drawable.ic_main_chevron_right)
                setColorFilter(color(requireContext(), R.color.zb_muted))
                scaleType = ImageView.ScaleType.CENTER_INSIDE
            },
            FrameLayout.LayoutParams(dp(requireContext(), 18), dp(requireContext(), 18), Gravity.END or Gravity.TOP)
        )
        card.addView(inner, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return card
    }

    /**
     * Builds a horizontal row: an avatar group followed by the experts' names joined into one
     * line, or a placeholder line when the list is empty.
     */
    private fun expertSummary(experts: List<CommunicationExpert>): View {
        val context = requireContext()
        return LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            orientation = LinearLayout.HORIZONTAL
            if (experts.isNotEmpty()) {
                addView(knowledgeAvatarGroup(context, experts, 22, 6))
                addView(
                    context.text(experts.joinToString("、") { it.name }, 13, R.color.zb_muted, lineHeight = 20).apply {
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                    },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                        marginStart = dp(context, 4)
                    }
                )
            } else {
                addView(
                    context.text("暂未应用沟通帮手", 13, R.color.zb_muted, lineHeight = 20).apply {
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                    },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                )
            }
        }
    }
}
