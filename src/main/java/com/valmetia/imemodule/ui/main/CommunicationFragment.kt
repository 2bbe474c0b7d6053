/*
 * Shows the contacts whose conversations are stored on the device, grouped into dated sections,
 * with a search box that can be shown or hidden. onCreateView loads the summaries from
 * ConversationHistoryStore, builds the whole view tree in code and calls renderGroups with an
 * empty query. onResume reloads the summaries and renders again with the current search text.
 * renderGroups rebuilds the results container from the in-memory summaries each time it runs.
 * toggleSearch shows or hides the search box and does nothing until onCreateView has built the
 * views. Tapping a row opens the detail screen with that contact's name and user id.
 */
package com.valmetia.imemodule.ui.main

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.card.MaterialCardView
import com.valmetia.imemodule.R
import com.valmetia.imemodule.communication.storage.ConversationHistoryStore
import com.valmetia.imemodule.communication.storage.ConversationHistorySummary
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class CommunicationFragment : Fragment() {
    private lateinit var searchBox: View
    private lateinit var searchField: EditText
    private lateinit var results: LinearLayout
    /**
     * In-memory copy of the stored summaries. It is replaced only in onCreateView and onResume, so
     * typing in the search box filters this list and does not read storage again.
     */
    private var summaries = emptyList<ConversationHistorySummary>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // Loaded before renderGroups("") below, because renderGroups reads only this field.
        summaries = ConversationHistoryStore(context).summaries()

        val root = NestedScrollView(context).apply {
            // Stretches the content to the scroll view's full height even when the list is short,
            // such as when only the empty state is shown.
            isFillViewport = true
            setBackgroundColor(context.color(android.R.color.white))
        }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(16), context.dp(18), context.dp(16), context.dp(30))
        }

        content.addView(
            context.text("所有联系人沟通数据保留在本地", 12, R.color.zb_muted, lineHeight = 18),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = context.dp(12)
            }
        )
        searchBox = LinearLayout(context).apply {
            // Starts hidden, and only toggleSearch changes its visibility.
            visibility = View.GONE
            gravity = Gravity.CENTER_VERTICAL
            orientation = LinearLayout.HORIZONTAL
            setPadding(context.dp(12), 0, context.dp(12), 0)
            background = context.rounded(R.color.zb_surface, 12)
            addView(ImageView(context).apply { setImageResource(R.drawable.ic_main_search) },
                LinearLayout.LayoutParams(context.dp(22), context.dp(22)))
            // Assigned inside searchBox's apply block, before results is assigned. So when the
            // results guard in onResume passes, searchField is already set.
            searchField = EditText(context).apply {
                background = null
                hint = "搜索联系人姓名"
                setHintTextColor(context.color(R.color.zb_muted))
                setTextColor(context.color(R.color.zb_ink))
                textSize = 14f
                isSingleLine = true
                includeFontPadding = false
                setPadding(context.dp(9), 0, 0, 0)
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
                    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
                    // Runs on every edit, including the setText("") in toggleSearch. Each run
                    // rebuilds the whole list for the new text.
                    override fun afterTextChanged(text: Editable?) {
                        renderGroups(text?.toString().orEmpty())
                    }
                })
            }
            // Zero width with weight 1 gives the field all the width left after the 22dp icon.
            addView(searchField, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }
        content.addView(
            searchBox,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dp(44)).apply {
                bottomMargin = context.dp(16)
            }
        )
        results = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        content.addView(results, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // results was assigned just above, so the guard inside renderGroups passes and the first
        // render happens before the view is attached.
        renderGroups("")
        root.addView(content)
        return root
    }

    override fun onResume() {
        super.onResume()
        // Skips the reload when onCreateView has not yet assigned results, which would make
        // renderGroups and searchField unusable.
        if (!::results.isInitialized) return
        val context = requireContext()
        // Reloads so conversations saved while this screen was away appear on return. Reusing the
        // current query keeps an active filter in place.
        summaries = ConversationHistoryStore(context).summaries()
        renderGroups(searchField.text?.toString().orEmpty())
    }

    fun toggleSearch() {
        if (!::searchBox.isInitialized) return
        // Any state other than VISIBLE counts as closed, so an INVISIBLE box would also be opened.
        val open = searchBox.visibility != View.VISIBLE
        searchBox.visibility = if (open) View.VISIBLE else View.GONE
        if (open) {
            searchField.requestFocus()
            // Posted so the keyboard request runs on a later main-thread turn, after the
            // visibility change and the focus request have been handled.
            searchField.post {
                val manager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                manager.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT)
            }
        } else {
            // Clearing the text triggers afterTextChanged, which renders the unfiltered list
            // again.
            searchField.setText("")
            searchField.clearFocus()
            val manager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            manager.hideSoftInputFromWindow(searchField.windowToken, 0)
        }
    }

    private fun renderGroups(query: String) {
        if (!::results.isInitialized) return
        val context = requireContext()
        results.removeAllViews()
        val normalized = query.trim()
        // An empty trimmed query matches every nickname, because any string contains "". A blank
        // nickname matches only that empty query. groupBy keeps the labels in the order they first
        // appear, and the summaries inside each group in list order. Example: summaries updated
        // today, yesterday and today give a "今天" group with two rows, followed by a "昨天" group
        // with one.
        val grouped = summaries
            .filter { summary -> summary.nickname.contains(normalized, ignoreCase = true) }
            .groupBy { summary -> dayLabel(summary.updatedAtMs) }
            .toList()
        // A whitespace-only query counts as no search, so it shows the no-records message and not
        // the no-match message.
        if (grouped.isEmpty()) {
            results.addView(emptyState(context, if (normalized.isBlank()) "暂无沟通记录" else "没有找到相关联系人"))
            return
        }
        grouped.forEachIndexed { groupIndex, (label, customers) ->
            results.addView(
                context.text(label, 18, weight = 700, lineHeight = 25).apply { setPadding(context.dp(4), 0, 0, 0) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    // Only sections after the first get the 28dp gap above their heading.
                    if (groupIndex > 0) topMargin = context.dp(28)
                    bottomMargin = context.dp(10)
                }
            )
            results.addView(contactGroupCard(context, customers), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * Builds the centred placeholder, which is at least 180dp tall. It contains the given message
     * and sometimes a second hint line.
     */
    private fun emptyState(context: Context, message: String): View {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            minimumHeight = context.dp(180)
            addView(
                context.text(message, 15, R.color.zb_muted, lineHeight = 22).apply {
                    gravity = Gravity.CENTER
                }
            )
            // The hint line depends on an exact string match, so the text passed in renderGroups
            // must stay identical to this one.
            if (message == "暂无沟通记录") {
                addView(
                    context.text("完成一次沟通后，联系人会显示在这里", 12, R.color.zb_muted, lineHeight = 18).apply {
                        gravity = Gravity.CENTER
                        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            topMargin = context.dp(6)
                        }
                    }
                )
            }
        }
    }

    /**
     * Builds one card per day group. A 1dp divider is inserted before every row except the first,
     * so n rows get n-1 dividers.
     */
    private fun contactGroupCard(context: Context, customers: List<ConversationHistorySummary>): MaterialCardView {
        return MaterialCardView(context).apply {
            radius = context.dp(18).toFloat()
            strokeWidth = context.dp(1)
            strokeColor = context.color(R.color.zb_line)
            cardElevation = 0f
            setCardBackgroundColor(context.color(android.R.color.white))
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    customers.forEachIndexed { index, customer ->
                        if (index > 0) {
                            addView(
                                View(context).apply { setBackgroundColor(context.color(R.color.zb_line)) },
                                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dp(1))
                            )
                        }
                        addView(contactRow(context, customer))
                    }
                }
            )
        }
    }

    private fun contactRow(context: Context, summary: ConversationHistorySummary): LinearLayout {
        // A blank nickname is displayed as this fallback text, and the same fallback is sent as
        // customerName when navigating.
        val name = summary.nickname.ifBlank { "未识别联系人" }
        return LinearLayout(context).apply {
            minimumHeight = context.dp(76)
            gravity = Gravity.CENTER_VERTICAL
            orientation = LinearLayout.HORIZONTAL
            setPadding(context.dp(16), context.dp(14), context.dp(16), context.dp(14))
            isClickable = true
            isFocusable = true
            // The detail screen receives these two bundle keys. customerUserId comes straight from
            // the summary, even when the displayed name is the fallback.
            setOnClickListener {
                findNavController().navigate(
                    R.id.action_communicationFragment_to_customerDetailFragment,
                    Bundle().apply {
                        putString("customerName", name)
                        putString("customerUserId", summary.userId)
                    }
                )
            }
            addView(context.iconTile(R.drawable.ic_main_person, size = 44, radius = 14))
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(context.text(name, 16, weight = 600, lineHeight = 22))
                    addView(
                        context.text(
                            if (summary.messageCount > 0) "${summary.messageCount}条对话记录" else "暂无沟通记录",
                            12,
                            R.color.zb_muted,
                            lineHeight = 17
                        ).apply {
                            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                                topMargin = context.dp(4)
                            }
                        }
                    )
                },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = context.dp(12)
                }
            )
            addView(
                ImageView(context).apply {
                    setImageResource(R.drawable.ic_main_chevron_right)
                    setColorFilter(context.color(R.color.zb_muted))
                },
                LinearLayout.LayoutParams(context.dp(20), context.dp(20))
            )
        }
    }

    /**
     * Timestamps of zero or less all share one fixed label, so they end up in a single group.
     * Every other label is based on calendar days in the default time zone. A conversation from
     * the previous calendar day is labelled yesterday, even if it was only minutes before
     * midnight.
     */
    private fun dayLabel(updatedAtMs: Long): String {
        if (updatedAtMs <= 0L) return "历史"
        val date = Calendar.getInstance().apply { timeInMillis = updatedAtMs }
        val today = Calendar.getInstance()
        if (date.isSameDay(today)) return "今天"
        // Going back one DAY_OF_YEAR also rolls the year, so on the first day of a year this is
        // the last day of the previous year. isSameDay compares the year as well.
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        if (date.isSameDay(yesterday)) return "昨天"
        // This gives labels like "3月5日", with the year added for dates outside the current year.
        // Summaries that share a label land in one group and one card.
        val pattern = if (date.get(Calendar.YEAR) == today.get(Calendar.YEAR)) "M月d日" else "yyyy年M月d日"
        // The locale is fixed, so the label does not change with the device language. A new
        // formatter is created on each call.
        return SimpleDateFormat(pattern, Locale.CHINA).format(Date(updatedAtMs))
    }

    /**
     * Era, year and day-of-year together identify one calendar day. Both calendars come from
     * Calendar.getInstance, so they share the default time zone and calendar system.
     */
    private fun Calendar.isSameDay(other: Calendar): Boolean {
        return get(Calendar.ERA) == other.get(Calendar.ERA) &&
            get(Calendar.YEAR) == other.get(Calendar.YEAR) &&
            get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR)
    }
}
