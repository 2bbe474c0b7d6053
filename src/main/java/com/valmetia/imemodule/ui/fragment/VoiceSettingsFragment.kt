/*
 * Builds the voice input settings screen entirely in code as a scrolling column of outlined cards.
 * The column holds an introduction card, four on/off switches, and two entry rows that open other
 * screens through the navigation controller. Each switch starts from a preference value read when
 * the view is built, and writes back through the setter passed in as its callback. The punctuation
 * row shows the current mode's label, and the dictionary row shows how many entries the store
 * holds. Both are read once per view creation.
 */
package com.valmetia.imemodule.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.appcompat.widget.SwitchCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.card.MaterialCardView
import com.valmetia.imemodule.R
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.prefs.behavior.VoicePunctuationMode
import com.valmetia.imemodule.ui.main.color
import com.valmetia.imemodule.ui.main.dp
import com.valmetia.imemodule.ui.main.rounded
import com.valmetia.imemodule.ui.main.text
import com.valmetia.imemodule.voice.dictionary.VoiceDictionaryStore

/**
 * Holds no state of its own; every view and listener is created inside onCreateView and the
 * builders it calls.
 */
class VoiceSettingsFragment : Fragment() {

    /**
     * The order of cards on screen follows the order of the addView calls below. Values are read
     * only here, so changes made on the punctuation or dictionary screens appear once this view is
     * created again.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val voice = AppPrefs.getInstance().voice
        val scroll = NestedScrollView(context).apply {
            // Stretches the column to the viewport height when the cards are shorter than the
            // screen.
            isFillViewport = true
            overScrollMode = View.OVER_SCROLL_NEVER
            setBackgroundColor(context.color(android.R.color.white))
        }
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // The 30dp bottom padding leaves room below the last card when scrolled to the end.
            setPadding(context.dp(16), context.dp(18), context.dp(16), context.dp(30))
        }
        // Added without params, so it gets LinearLayout's default vertical params and no top
        // margin; the column's 18dp top padding spaces it instead.
        root.addView(voiceIntroductionCard(context))
        // Passes the bound setter as onToggle, so each switch change writes straight to this
        // preference.
        root.addView(toggleCard(
            context,
            getString(R.string.voice_long_press_space),
            getString(R.string.voice_long_press_space_summary),
            voice.voiceInputEnabled.getValue(),
            voice.voiceInputEnabled::setValue
        ), sectionParams(context))
        // The label shown reflects the mode read at this moment, not later changes.
        root.addView(punctuationEntryCard(context, voice.punctuationMode.getValue()), sectionParams(context))
        root.addView(toggleCard(
            context,
            getString(R.string.voice_remove_trailing_period),
            getString(R.string.voice_remove_trailing_period_summary),
            voice.removeTrailingPeriod.getValue(),
            voice.removeTrailingPeriod::setValue
        ), sectionParams(context))
        root.addView(dictionaryEntryCard(context), sectionParams(context))
        root.addView(toggleCard(
            context,
            getString(R.string.voice_auto_learn_corrections),
            getString(R.string.voice_auto_learn_corrections_summary),
            voice.autoLearnCorrections.getValue(),
            voice.autoLearnCorrections::setValue
        ), sectionParams(context))
        root.addView(toggleCard(
            context,
            getString(R.string.voice_smart_text_polish),
            getString(R.string.voice_smart_text_polish_summary),
            voice.smartTextPolish.getValue(),
            voice.smartTextPolish::setValue
        ), sectionParams(context))
        // Only the one column is added, since a scroll view hosts a single direct child.
        scroll.addView(root)
        return scroll
    }

    /**
     * Static card whose only interactive part is the tip icon on the first info row.
     */
    private fun voiceIntroductionCard(context: Context): MaterialCardView =
        MaterialCardView(context).apply {
            radius = context.dp(16).toFloat()
            strokeWidth = context.dp(1)
            strokeColor = context.color(R.color.zb_line)
            cardElevation = 0f
            setCardBackgroundColor(context.color(android.R.color.white))
            val content = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(context.dp(18), context.dp(20), context.dp(18), context.dp(18))
            }
            // The outer row spans the card width, so its centered gravity places the 88dp backdrop
            // in the middle, with the 38dp icon centered inside that.
            content.addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER
                addView(LinearLayout(context).apply {
                    gravity = Gravity.CENTER
                    background = context.rounded(R.color.zb_blue_soft, 99)
                    addView(ImageView(context).apply {
                        setImageResource(R.drawable.ic_menu_voice_record_outline)
                        setColorFilter(context.color(R.color.zb_blue))
                    }, LinearLayout.LayoutParams(context.dp(38), context.dp(38)))
                }, LinearLayout.LayoutParams(context.dp(88), context.dp(88)))
            })
            // Divider 1dp tall and full width, 18dp below the icon and 14dp above the first info
            // row.
            content.addView(View(context).apply {
                setBackgroundColor(context.color(R.color.zb_line))
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                context.dp(1)
            ).apply {
                topMargin = context.dp(18)
                bottomMargin = context.dp(14)
            })
            // Only this row passes info, so only it gets the tappable tip icon; it uses default
            // params because the divider's bottom margin already spaces it.
            content.addView(infoRow(
                context,
                R.drawable.ic_voice_info_language,
                "支持中文、英文及部分方言自由说",
                "可自动识别以下方言：粤语"
            ))
            // rowParams adds the 14dp gap between the two rows.
            content.addView(infoRow(
                context,
                R.drawable.ic_voice_info_duration,
                "连续输入不限时长，超长会议轻松记"
            ), rowParams(context))
            addView(content)
        }

    /**
     * Lays out icon, label and an optional info icon from start to end; when info is null the row
     * has only the icon, label and spacer.
     */
    private fun infoRow(context: Context, iconRes: Int, label: String, info: String? = null): View =
        LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = context.dp(32)
            addView(ImageView(context).apply {
                setImageResource(iconRes)
                setColorFilter(context.color(R.color.zb_body))
                scaleType = ImageView.ScaleType.CENTER_INSIDE
            }, LinearLayout.LayoutParams(context.dp(24), context.dp(24)))
            // Font padding is turned off so the 21 line height alone sets the label's height
            // within the 32dp minimum row.
            addView(context.text(label, 14, textColor = R.color.zb_body, lineHeight = 21).apply {
                includeFontPadding = false
                }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                marginStart = context.dp(12)
            })
            if (info != null) {
                addView(ImageView(context).apply {
                    setImageResource(R.drawable.ic_menu_info)
                    setColorFilter(context.color(R.color.zb_body))
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                    // The tip text doubles as the content description, so screen readers read it
                    // without opening the popup.
                    contentDescription = info
                    isClickable = true
                    isFocusable = true
                    // Each tap builds a new popup; nothing keeps a reference to it, so it closes
                    // only through the popup's own dismissal.
                    setOnClickListener { showDialectTip(context, it, info) }
                }, LinearLayout.LayoutParams(
                    context.dp(18),
                    context.dp(18)
                ).apply {
                    marginStart = context.dp(5)
                })
            }
            // A zero-width spacer with weight 1 takes all leftover width, keeping the visible
            // items packed at the start of the row.
            addView(View(context), LinearLayout.LayoutParams(0, 1, 1f))
        }

    /**
     * Shows message in a 220dp-wide rounded popup just below the anchor.
     */
    private fun showDialectTip(context: Context, anchor: View, message: String) {
        val content = context.text(message, 12, textColor = R.color.zb_ink, lineHeight = 18).apply {
            setPadding(context.dp(12), context.dp(12), context.dp(12), context.dp(12))
            background = context.rounded(
                fill = android.R.color.white,
                radius = 9,
                stroke = R.color.zb_line
            )
        }
        // The true argument makes the popup focusable; together with outside touchability this
        // lets a tap outside or Back dismiss it.
        PopupWindow(content, context.dp(220), ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            isOutsideTouchable = true
            elevation = context.dp(6).toFloat()
            // In a left-to-right layout the popup starts at the anchor's left edge. Shifting it by
            // -196dp puts its right edge 220 - 196 = 24dp past that edge. Against the 18dp icon,
            // it overhangs by 6dp, and it opens 4dp below.
            showAsDropDown(anchor, -context.dp(196), context.dp(4))
        }
    }

    /**
     * Builds a card with title, summary and a switch; onToggle receives each new checked state.
     */
    private fun toggleCard(
        context: Context,
        title: String,
        summary: String,
        checked: Boolean,
        onToggle: (Boolean) -> Unit
    ): MaterialCardView = MaterialCardView(context).apply {
        radius = context.dp(16).toFloat()
        strokeWidth = context.dp(1)
        strokeColor = context.color(R.color.zb_line)
        cardElevation = 0f
        setCardBackgroundColor(context.color(android.R.color.white))
        val content = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(context.dp(16), context.dp(16), context.dp(16), context.dp(16))
        }
        // Width 0 with weight 1 gives the text column all space the switch does not take, so long
        // summaries wrap instead of pushing the switch out.
        content.addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(context.text(title, 15, weight = 500, lineHeight = 21))
            addView(context.text(summary, 11, textColor = R.color.zb_muted, lineHeight = 16).apply {
                setPadding(0, context.dp(5), 0, 0)
            })
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        content.addView(SwitchCompat(context).apply {
            // Set before the listener is attached, so the initial state does not call onToggle and
            // write the same value back.
            isChecked = checked
            // The content description holds the on/off state text and is kept in step with the
            // switch by the listener below.
            contentDescription = if (checked) "已开启" else "已关闭"
            // Updates the description before calling onToggle, so the accessibility text matches
            // the new state as soon as the user flips it.
            setOnCheckedChangeListener { _, isChecked ->
                contentDescription = if (isChecked) "已开启" else "已关闭"
                onToggle(isChecked)
            }
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            context.dp(44)
        ).apply {
            marginStart = context.dp(12)
        })
        addView(content)
    }

    /**
     * Shows the mode passed in as a read-only label with a chevron; the mode itself is changed on
     * the destination screen.
     */
    private fun punctuationEntryCard(context: Context, selected: VoicePunctuationMode): MaterialCardView =
        MaterialCardView(context).apply {
            radius = context.dp(16).toFloat()
            strokeWidth = context.dp(1)
            strokeColor = context.color(R.color.zb_line)
            cardElevation = 0f
            setCardBackgroundColor(context.color(android.R.color.white))
            val content = LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(context.dp(16), context.dp(16), context.dp(16), context.dp(16))
            }
            content.addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(context.text(getString(R.string.voice_punctuation_setting), 15, weight = 500, lineHeight = 21))
                addView(context.text("选择语音转文字时的标点处理方式", 11, textColor = R.color.zb_muted, lineHeight = 16).apply {
                    setPadding(0, context.dp(5), 0, 0)
                })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // The 10dp start margin separates the label from the weighted text column.
            content.addView(context.text(punctuationLabel(selected), 12, textColor = R.color.zb_muted, lineHeight = 18).apply {
                gravity = Gravity.END
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                marginStart = context.dp(10)
            })
            content.addView(ImageView(context).apply {
                setImageResource(R.drawable.ic_main_chevron_right)
                setColorFilter(context.color(R.color.zb_muted))
                scaleType = ImageView.ScaleType.CENTER_INSIDE
            }, LinearLayout.LayoutParams(context.dp(20), context.dp(20)).apply {
                marginStart = context.dp(5)
            })
            content.isClickable = true
            content.isFocusable = true
            // Joins title and current mode with a full-width comma, so a screen reader announces
            // both for the single clickable row.
            content.contentDescription = getString(R.string.voice_punctuation_setting) +
                "，" + punctuationLabel(selected)
            // Navigates by destination id; findNavController requires this fragment to be hosted
            // by a NavHostFragment.
            content.setOnClickListener {
                findNavController().navigate(R.id.voicePunctuationSettingsFragment)
            }
            addView(content)
        }

    /**
     * The when has no else branch, so adding a VoicePunctuationMode value requires a new branch
     * here before this compiles.
     */
    private fun punctuationLabel(mode: VoicePunctuationMode): String = when (mode) {
        VoicePunctuationMode.Smart -> getString(R.string.voice_punctuation_smart)
        VoicePunctuationMode.Space -> getString(R.string.voice_punctuation_space)
        VoicePunctuationMode.Full -> getString(R.string.voice_punctuation_full)
    }

    /**
     * Entry row to the dictionary screen; the count comes from a new VoiceDictionaryStore built
     * from the same context.
     */
    private fun dictionaryEntryCard(context: Context): MaterialCardView =
        MaterialCardView(context).apply {
            radius = context.dp(16).toFloat()
            strokeWidth = context.dp(1)
            strokeColor = context.color(R.color.zb_line)
            cardElevation = 0f
            setCardBackgroundColor(context.color(android.R.color.white))
            val content = LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(context.dp(16), context.dp(16), context.dp(16), context.dp(16))
            }
            content.addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(context.text("个人语音词库", 15, weight = 500, lineHeight = 21))
                addView(context.text("添加专有词，提高人名、品牌名和商品名的识别准确率", 11, textColor = R.color.zb_muted, lineHeight = 16).apply {
                    setPadding(0, context.dp(5), 0, 0)
                })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // entries() is called once per view creation on the thread building the view, and only
            // its size is shown; for example, 3 entries give "3 个".
            content.addView(context.text(
                "${VoiceDictionaryStore(context).entries().size} 个",
                12,
                textColor = R.color.zb_muted,
                lineHeight = 18
            ))
            content.addView(ImageView(context).apply {
                setImageResource(R.drawable.ic_main_chevron_right)
                setColorFilter(context.color(R.color.zb_muted))
            }, LinearLayout.LayoutParams(context.dp(20), context.dp(20)).apply {
                marginStart = context.dp(5)
            })
            content.isClickable = true
            content.isFocusable = true
            // The whole padded row is the tap target, not just the chevron.
            content.setOnClickListener { findNavController().navigate(R.id.voiceDictionaryFragment) }
            addView(content)
        }

    /**
     * Returns a new params object on each call, so every card gets its own instance; the 12dp top
     * margin sets the gap between cards.
     */
    private fun sectionParams(context: Context) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply {
        topMargin = context.dp(12)
    }

    /**
     * Same shape as sectionParams but with a 14dp gap, used between info rows inside the
     * introduction card.
     */
    private fun rowParams(context: Context) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply {
        topMargin = context.dp(14)
    }
}
