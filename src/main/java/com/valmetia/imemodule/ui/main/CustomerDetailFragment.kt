/*
 * Builds a customer detail screen entirely in code, with no layout file. It looks up the
 * customer's conversation summary by user id, or by nickname when no id was passed, and reads the
 * stored analysis text for that customer. The header shows an avatar decoded from the summary's
 * bytes, the name and a status based on message count. Below the header, a card renders the
 * analysis as lightweight Markdown. markdownText handles headings and bullets line by line and
 * passes each line to appendInlineMarkdown for bold runs, so all spans land on one shared
 * SpannableStringBuilder in line order.
 */
package com.valmetia.imemodule.ui.main

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment

import com.google.android.material.card.MaterialCardView
import com.valmetia.imemodule.R
import com.valmetia.imemodule.communication.storage.ConversationHistoryStore

class CustomerDetailFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // Missing arguments become empty strings, which the lookup below treats as not given.
        val userId = arguments?.getString("customerUserId").orEmpty()
        val requestedName = arguments?.getString("customerName").orEmpty()
        // Matches by userId when one is given. Only with a blank userId does it fall back to
        // nickname, and if the requested name is also blank nothing matches. The first matching
        // summary wins.
        val summary = ConversationHistoryStore(context).summaries().firstOrNull {
            (userId.isNotBlank() && it.userId == userId) || (userId.isBlank() && requestedName.isNotBlank() && it.nickname == requestedName)
        }
        // Name priority is the non-blank summary nickname, then the requested name, then a fixed
        // fallback label.
        val name = summary?.nickname?.takeIf(String::isNotBlank) ?: requestedName.ifBlank { "未识别联系人" }
        // A missing summary counts as 0 messages. For example, messageCount 5 gives the
        // several-times text, 1 gives the single-record text and 0 gives the no-record text.
        val interactionStatus = when {
            (summary?.messageCount ?: 0) >= 2 -> "已记录多次沟通"
            (summary?.messageCount ?: 0) == 1 -> "已记录1次沟通"
            else -> "暂无沟通记录"
        }
        // The resolved display name, not just the requested one, is passed to the store along with
        // a userId that may be blank.
        val markdown = CustomerAnalysisStore(context).read(userId, name)
        val content = NestedScrollView(context).apply {
            // isFillViewport stretches the child to the viewport height when the content is
            // shorter than the screen.
            isFillViewport = true; setBackgroundColor(color(context, android.R.color.white))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(context, 16), dp(context, 18), dp(context, 16), dp(context, 30))
                addView(LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(context, 16), 0, dp(context, 20))
                    // The avatar sits in a fixed 56dp square, and the name column beside it takes
                    // the remaining width through weight 1.
                    addView(customerAvatar(context, summary?.avatarBytes), LinearLayout.LayoutParams(dp(context, 56), dp(context, 56)))
                    addView(LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(context.text(name, 21, weight = 700, lineHeight = 28))
                        addView(context.text(interactionStatus, 13, R.color.zb_muted, lineHeight = 19).apply {
                            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(context, 3) }
                        })
                    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(context, 13) })
                })
                addView(reviewCard(context, markdown), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            })
        }
        return content
    }

    private fun reviewCard(context: Context, markdown: String?) = MaterialCardView(context).apply {
        // minimumHeight keeps the card at least 360dp tall, even when it holds only the short
        // empty-state text.
        radius = dp(context, 18).toFloat(); minimumHeight = dp(context, 360); strokeWidth = dp(context, 1); strokeColor = color(context, R.color.zb_line); cardElevation = 0f; setCardBackgroundColor(color(context, android.R.color.white))
        addView(markdownText(context, markdown))
    }

    private fun customerAvatar(context: Context, bytes: ByteArray?): FrameLayout {
        // decodeByteArray returns null for bytes it cannot decode, so corrupt data falls to the
        // placeholder branch just like absent bytes.
        val cachedAvatar = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        return FrameLayout(context).apply {
            background = context.rounded(R.color.zb_surface, 16)
            addView(ImageView(context).apply {
                if (cachedAvatar != null) {
                    // clipToOutline clips the cropped bitmap to the view's outline.
                    setImageBitmap(cachedAvatar); scaleType = ImageView.ScaleType.CENTER_CROP; clipToOutline = true
                } else {
                    // The placeholder icon is tinted with the body colour and kept at its own size
                    // inside the 28dp box.
                    setImageResource(R.drawable.ic_main_person); setColorFilter(color(context, R.color.zb_body)); scaleType = ImageView.ScaleType.CENTER_INSIDE
                }
            }, FrameLayout.LayoutParams(dp(context, 28), dp(context, 28), Gravity.CENTER))
        }
    }

    private fun markdownText(context: Context, markdown: String?): TextView {
        // Null text and whitespace-only text both lead to the empty-state message.
        val source = markdown?.trim().orEmpty()
        val rendered = SpannableStringBuilder()
        if (source.isBlank()) {
            rendered.append("暂无客户回顾\n\n完成一次沟通后，客户的意愿、顾虑和需求会显示在这里。")
        } else {
            // CRLF and lone CR are normalised to LF first, so "a\r\nb" and "a\rb" both split into
            // the two lines a and b.
            val lines = source.replace("\r\n", "\n").replace('\r', '\n').split('\n')
            lines.forEachIndexed { index, line ->
                val heading = Regex("^\\s*(#{1,6})\\s+(.+?)\\s*$").find(line)
                // A leading -, * or + followed by whitespace makes a bullet. The heading test
                // comes first in the when below, so a line is never treated as both.
                val bullet = Regex("^\\s*[-*+]\\s+(.+?)\\s*$").find(line)
                val displayLine = when {
                    heading != null -> heading.groupValues[2]
                    bullet != null -> "• ${bullet.groupValues[1]}"
                    else -> line.trimEnd()
                }
                // start and end bracket everything this line appended, including inline bold text,
                // so the heading spans cover exactly the displayed line.
                val start = rendered.length
                appendInlineMarkdown(rendered, displayLine)
                val end = rendered.length
                if (heading != null) {
                    rendered.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    // Levels 1–2 scale to 1.18× and levels 3–6 to 1.08×. For example, "## Needs"
                    // gets 1.18 and "### Needs" gets 1.08.
                    rendered.setSpan(RelativeSizeSpan(if (heading.groupValues[1].length <= 2) 1.18f else 1.08f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                // A newline goes only between lines, so there is no trailing newline. Blank source
                // lines still add their own newline, which keeps paragraph gaps.
                if (index < lines.lastIndex) rendered.append("\n")
            }
        }
        // The view is created with empty text and then given the spannable, so the styling spans
        // are kept.
        return context.text("", 15, R.color.zb_body, lineHeight = 23).apply {
            text = rendered; setPadding(dp(context, 20), dp(context, 20), dp(context, 20), dp(context, 20)); setLineSpacing(dp(context, 4).toFloat(), 1f)
        }
    }

    /**
     * Appends source to target, turning each **…** pair into bold text with the asterisks removed.
     */
    private fun appendInlineMarkdown(target: SpannableStringBuilder, source: String) {
        var cursor = 0
        // The non-greedy match pairs each opening ** with the nearest closing one. For example, "a
        // **b** c **d**" yields bold "b" and "d". An unpaired ** is left as literal text.
        Regex("\\*\\*(.+?)\\*\\*").findAll(source).forEach { match ->
            if (match.range.first > cursor) target.append(source.substring(cursor, match.range.first))
            val start = target.length
            target.append(match.groupValues[1])
            target.setSpan(StyleSpan(Typeface.BOLD), start, target.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The cursor moves just past the closing asterisks.
            cursor = match.range.last + 1
        }
        // Appends the tail after the last match, or the whole string when nothing matched.
        if (cursor < source.length) target.append(source.substring(cursor))
    }
}
