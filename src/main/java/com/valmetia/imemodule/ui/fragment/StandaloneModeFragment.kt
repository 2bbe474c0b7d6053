/*
 * Builds a standalone-mode page entirely in code: a phone drawing, a card of three fixed info rows
 * and one toggle button, stacked in a vertical column inside a scroll view. The stored standalone
 * flag is read once per view creation and passed to the builders, which pick outline colours, icon
 * tints and button wording from it. Tapping the button writes the inverted flag, then detaches and
 * re-attaches the fragment, so onCreateView runs again and the whole tree is rebuilt from the new
 * value instead of being updated in place.
 */
package com.valmetia.imemodule.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.google.android.material.card.MaterialCardView
import com.valmetia.imemodule.R
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.ui.main.color
import com.valmetia.imemodule.ui.main.dp
import com.valmetia.imemodule.ui.main.rounded
import com.valmetia.imemodule.ui.main.text

class StandaloneModeFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val ctx = requireContext()
        val prefs = AppPrefs.getInstance()
        // Snapshot of the flag for this view instance; the click handler below inverts this
        // captured value, which stays current only because every toggle rebuilds the view and
        // takes a fresh snapshot.
        val enabled = prefs.standalone.enabled.value

        val scroll = NestedScrollView(ctx).apply {
            // Filling the viewport lets the column stretch to the scroll view's height when the
            // content is shorter than the screen.
            isFillViewport = true
            overScrollMode = View.OVER_SCROLL_NEVER
            setBackgroundColor(ctx.color(android.R.color.white))
        }
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(ctx.dp(16), ctx.dp(18), ctx.dp(16), ctx.dp(30))
        }

        // The drawing gets a fixed 116 by 174 box; its children are placed inside it with gravity
        // and margins, so they depend on this size.
        root.addView(
            phoneIllustration(ctx, enabled),
            LinearLayout.LayoutParams(ctx.dp(116), ctx.dp(174)).apply {
                bottomMargin = ctx.dp(18)
            }
        )
        root.addView(informationCard(ctx))
        root.addView(
            actionButton(ctx, enabled) {
                // Writes the inverse of the snapshot, for example false becomes true; the rebuild
                // on the next line then reads true and shows the close wording.
                prefs.standalone.enabled.value = !enabled
                refreshPage()
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ctx.dp(76)
            ).apply {
                topMargin = ctx.dp(16)
            }
        )

        scroll.addView(root)
        return scroll
    }

    /**
     * The frame's outline colour and the centre icon's tint both follow the flag, blue when
     * enabled and body colour when not, with a small bar at the top, the icon centred and a key
     * grid along the bottom.
     */
    private fun phoneIllustration(ctx: Context, enabled: Boolean): View = FrameLayout(ctx).apply {
        background = ctx.rounded(
            android.R.color.white,
            20,
            if (enabled) R.color.zb_blue else R.color.zb_body,
            2
        )
        addView(
            View(ctx).apply {
                background = ctx.rounded(R.color.zb_line, 99)
            },
            FrameLayout.LayoutParams(ctx.dp(34), ctx.dp(6), Gravity.CENTER_HORIZONTAL or Gravity.TOP).apply {
                topMargin = ctx.dp(10)
            }
        )
        addView(
            ImageView(ctx).apply {
                setImageResource(R.drawable.ic_menu_standalone)
                setColorFilter(ctx.color(if (enabled) R.color.zb_blue else R.color.zb_body))
                scaleType = ImageView.ScaleType.CENTER_INSIDE
            },
            FrameLayout.LayoutParams(ctx.dp(54), ctx.dp(54), Gravity.CENTER)
        )
        // Full-width strip 56 high, inset 9 on each side and 10 from the bottom, which holds the
        // key grid.
        addView(
            keyboardGhost(ctx),
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ctx.dp(56),
                Gravity.BOTTOM
            ).apply {
                marginStart = ctx.dp(9)
                marginEnd = ctx.dp(9)
                bottomMargin = ctx.dp(10)
            }
        )
    }

    /**
     * Draws a decorative key grid of three rows sharing the height equally through weight 1 and
     * zero height. Rows 0 and 1 have nine keys of weight 1. Row 2 has seven keys, and column 3
     * gets weight 2.5.
     */
    private fun keyboardGhost(ctx: Context): View = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        repeat(3) { row ->
            val count = if (row == 2) 7 else 9
            addView(
                LinearLayout(ctx).apply {
                    repeat(count) { column ->
                        addView(
                            View(ctx).apply {
                                background = ctx.rounded(R.color.zb_surface, 2)
                            },
                            LinearLayout.LayoutParams(
                                0,
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                if (row == 2 && column == 3) 2.5f else 1f
                            ).apply {
                                // Gaps go only between neighbours, so the first key in each row
                                // has no leading margin; rows use the same rule with their top
                                // margin below.
                                if (column > 0) marginStart = ctx.dp(2)
                            }
                        )
                    }
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    1f
                ).apply {
                    if (row > 0) topMargin = ctx.dp(2)
                }
            )
        }
    }

    /**
     * Flat white card with a thin outline holding three icon-and-text rows; unlike the other
     * parts, its content does not depend on the flag.
     */
    private fun informationCard(ctx: Context): MaterialCardView = MaterialCardView(ctx).apply {
        radius = ctx.dp(16).toFloat()
        strokeWidth = ctx.dp(1)
        strokeColor = ctx.color(R.color.zb_line)
        cardElevation = 0f
        setCardBackgroundColor(ctx.color(android.R.color.white))
        addView(
            LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(ctx.dp(18), ctx.dp(16), ctx.dp(18), ctx.dp(16))
                // The first row keeps default params; the two later rows get rowParams, which adds
                // a top gap of 13 between rows.
                addView(infoRow(ctx, R.drawable.ic_menu_standalone, "无需联网，纯本地使用"))
                addView(
                    infoRow(ctx, R.drawable.ic_menu_keyboard, "本地 Rime 词库与个人词典正常使用"),
                    rowParams(ctx)
                )
                addView(
                    infoRow(ctx, R.drawable.ic_menu_voice_record_outline, "停用语音转文字、登录校验等联网能力"),
                    rowParams(ctx)
                )
            }
        )
    }

    /**
     * Each row has a fixed 30 by 30 icon tinted in body colour, and a label given all remaining
     * width through weight 1, so long labels wrap instead of pushing the icon aside.
     */
    private fun infoRow(ctx: Context, icon: Int, label: String): View =
        LinearLayout(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(
                ImageView(ctx).apply {
                    setImageResource(icon)
                    setColorFilter(ctx.color(R.color.zb_body))
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                },
                LinearLayout.LayoutParams(ctx.dp(30), ctx.dp(30))
            )
            addView(
                ctx.text(label, 13, R.color.zb_body, lineHeight = 20),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = ctx.dp(12)
                }
            )
        }

    private fun rowParams(ctx: Context): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = ctx.dp(13)
        }

    /**
     * Clickable blue card with a title and a smaller subtitle at 0.82 alpha; title, subtitle and
     * content description switch between closing and opening wording by the flag, and the click
     * only forwards to onClick.
     */
    private fun actionButton(
        ctx: Context,
        enabled: Boolean,
        onClick: () -> Unit
    ): MaterialCardView = MaterialCardView(ctx).apply {
        radius = ctx.dp(13).toFloat()
        strokeWidth = 0
        cardElevation = 0f
        setCardBackgroundColor(ctx.color(R.color.zb_blue))
        isClickable = true
        isFocusable = true
        // Uses the same string as the visible title, so accessibility services announce the action
        // the tap will perform.
        contentDescription = if (enabled) "关闭单机模式" else "开启单机模式"
        setOnClickListener { onClick() }
        addView(
            LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                addView(ctx.text(if (enabled) "关闭单机模式" else "开启单机模式", 16, android.R.color.white, 600))
                addView(
                    ctx.text(if (enabled) "关闭后可恢复使用联网功能" else "本地 Rime 词库已可用，无需额外下载", 11, android.R.color.white, lineHeight = 16).apply {
                        alpha = 0.82f
                    },
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = ctx.dp(4)
                    }
                )
            }
        )
    }

    // Detach and re-attach so the view is rebuilt with the updated state
    private fun refreshPage() {
        // commitNow applies each transaction before the next starts, so the current view is torn
        // down before the attach recreates it and onCreateView reads the updated flag.
        parentFragmentManager.beginTransaction().detach(this).commitNow()
        parentFragmentManager.beginTransaction().attach(this).commitNow()
    }
}
