/*
 * Shows input candidates as rows of a RecyclerView and reports taps through a single click
 * callback. submitCandidates stores a copied snapshot, diffs it against the old list with
 * CandidateDiff (identity by stableId), and redraws every row when the layout mode or clickable
 * height changes. onBindViewHolder picks one of three row styles (clipboard preview, symbol strip
 * or default) and marks the row that mMappedActive maps to as selected. activeCandidates redraws
 * only the old and new highlighted rows. Each SymbolHolder passes its touches to a
 * CandidateTouchGestureGuard, using the clickable height copied in at bind time.
 */
package com.valmetia.imemodule.adapter

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.util.StateSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup

import androidx.core.view.ViewCompat
import androidx.emoji2.widget.EmojiTextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.valmetia.imemodule.R
import com.valmetia.imemodule.data.theme.ThemeManager
import com.valmetia.imemodule.keyboard.KeyboardUiColors
import com.valmetia.imemodule.performance.ImePerformanceTrace
import com.valmetia.imemodule.singleton.EnvironmentSingleton
import com.valmetia.imemodule.view.CandidateHighlightPolicy
import com.valmetia.imemodule.view.CandidateSymbolStripPolicy
import com.valmetia.imemodule.view.CandidateTouchGestureGuard
import com.valmetia.imemodule.view.CandidateTouchPhase
import com.valmetia.imemodule.view.CandidateUiItem

/**
 * 候选词栏适配器
 */
class CandidatesBarAdapter(context: Context) : RecyclerView.Adapter<CandidatesBarAdapter.SymbolHolder>() {
    private val inflater = LayoutInflater.from(context)
    /**
     * Replaced only by submitCandidates, and always with a copied snapshot, so later changes to
     * the caller's list cannot put it out of step with the diff.
     */
    private var candidates = emptyList<CandidateUiItem>()
    private var usesSymbolStripLayout = false
    /**
     * Stays Int.MAX_VALUE until submitCandidates supplies a height; copied into each holder on
     * every bind.
     */
    private var candidateClickableHeight = Int.MAX_VALUE
    /**
     * Raw active number; it becomes a row index only through
     * CandidateHighlightPolicy.selectedPosition with the current list size.
     */
    private var mActiveCandNo = 0
    /**
     * Matched by text equality, so any candidate whose text equals this value gets the preview
     * style.
     */
    var clipboardPreview: String? = null
    private var onCandidateClick: ((CandidateUiItem) -> Unit)? = null

    fun setOnCandidateClickListener(listener: ((CandidateUiItem) -> Unit)?) {
        onCandidateClick = listener
    }

    /**
     * 创建符号视图持有者
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SymbolHolder {
        val itemView = inflater.inflate(R.layout.sdk_item_recyclerview_candidates_bar, parent, false)
        return SymbolHolder(itemView)
    }

    override fun onBindViewHolder(holder: SymbolHolder, position: Int) {
        // Returns quietly for a position that the current list no longer holds.
        val candidate = candidates.getOrNull(position) ?: return
        val cand = candidate.text
        holder.textView.text = cand
        // Holders are recycled, so the typeface, text size, spacing, minimum width and all four
        // paddings are set again on every bind. This stops a row from keeping another mode's
        // values.
        holder.textView.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        val isClipboardPreview = cand == clipboardPreview
        holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, EnvironmentSingleton.getInstance().candidateTextSize)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // isFallbackLineSpacing exists only from API 28; older devices keep their default
            // spacing.
            holder.textView.isFallbackLineSpacing = !isClipboardPreview
        }
        when {
            // Branch order matters: a clipboard preview gets zero start padding even when the
            // symbol strip layout is active.
            isClipboardPreview -> {
                holder.textView.minWidth = holder.defaultMinimumWidth
                holder.textView.setPaddingRelative(
                    0,
                    holder.defaultPaddingTop,
                    holder.defaultPaddingEnd,
                    holder.defaultPaddingBottom
                )
            }

            usesSymbolStripLayout -> {
                val dimensions = CandidateSymbolStripPolicy.dimensions(
                    EnvironmentSingleton.getInstance().skbWidth
                )
                holder.textView.minWidth = dimensions.minimumItemWidth
                holder.textView.setPaddingRelative(
                    holder.defaultPaddingStart,
                    holder.defaultPaddingTop,
                    holder.defaultPaddingEnd,
                    dimensions.bottomPadding
                )
            }

            else -> {
                holder.textView.minWidth = holder.defaultMinimumWidth
                holder.textView.setPaddingRelative(
                    holder.defaultPaddingStart,
                    holder.defaultPaddingTop,
                    holder.defaultPaddingEnd,
                    holder.defaultPaddingBottom
                )
            }
        }

        val textColor = if (ThemeManager.getActiveTheme().isDark) {
            ThemeManager.getActiveTheme().getKeyTextColor()
        } else {
            KeyboardUiColors.keyText
        }
        // selectedPosition can return null, and then no row is selected.
        val selectedCandidate = CandidateHighlightPolicy.selectedPosition(
            activeCandidateNumber = mActiveCandNo,
            candidateCount = candidates.size
        ) == position
        holder.textView.isSelected = selectedCandidate
        // The selected row always uses keyText, whatever the theme, because it is drawn on the
        // white accent fill.
        holder.textView.setTextColor(if (selectedCandidate) KeyboardUiColors.keyText else textColor)
        val density = holder.textView.context.resources.displayMetrics.density
        // Rounds down to whole pixels; at density 2.75, 6 × 2.75 = 16.5 gives a 16 px inset and 8
        // × 2.75 gives a 22 px corner radius.
        val verticalInset = (6f * density).toInt()
        val accentFill = GradientDrawable().apply {
            setColor(android.graphics.Color.WHITE)
            cornerRadius = (8f * density).toInt().toFloat()
        }
        val accentBackground = InsetDrawable(accentFill, 0, verticalInset, 0, verticalInset)
        // A StateListDrawable uses the first state that matches. Pressed comes first, then
        // selected, and the wildcard (transparent) catches the rest. A new drawable is built on
        // each bind.
        val candidateBackground = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), accentBackground)
            addState(intArrayOf(android.R.attr.state_selected), accentBackground)
            addState(StateSet.WILD_CARD, GradientDrawable().apply {
                setColor(android.graphics.Color.TRANSPARENT)
            })
        }
        holder.textView.background = candidateBackground
        holder.candidateClickableHeight = candidateClickableHeight
        // Clears gesture state left over from the item this holder showed before.
        holder.touchGuard.reset()
        // The listener captures the candidate from this bind, so a tap reports the item currently
        // shown.
        holder.textView.setOnClickListener {
            onCandidateClick?.invoke(candidate)
        }
    }

    override fun getItemCount(): Int {
        return candidates.size
    }

    fun submitCandidates(
        newCandidates: List<CandidateUiItem>,
        usesSymbolStripLayout: Boolean = false,
        candidateClickableHeight: Int = Int.MAX_VALUE
    ) {
        // Worked out before the fields are overwritten; afterwards the comparison would always be
        // false.
        val layoutContractChanged = this.usesSymbolStripLayout != usesSymbolStripLayout ||
            this.candidateClickableHeight != candidateClickableHeight
        this.usesSymbolStripLayout = usesSymbolStripLayout
        this.candidateClickableHeight = candidateClickableHeight
        // Compares contents. For an equal list, rows are redrawn only when the layout mode or
        // height changed; with an empty list the range is zero items.
        if (candidates == newCandidates) {
            if (layoutContractChanged) notifyItemRangeChanged(0, itemCount)
            return
        }
        val snapshot = newCandidates.toList()
        // The diff is computed against the old list, but candidates is replaced before dispatch,
        // so the rebinds it triggers read the new items.
        val result = DiffUtil.calculateDiff(CandidateDiff(candidates, snapshot))
        candidates = snapshot
        result.dispatchUpdatesTo(this)
        // The diff only updates rows that changed, so unchanged rows would keep the old padding
        // and height without this full-range refresh.
        if (layoutContractChanged) notifyItemRangeChanged(0, itemCount)
    }

    fun getCandidate(position: Int): CandidateUiItem? {
        return candidates.getOrNull(position)
    }

    /**
     * Both numbers are mapped through the same policy with the same size. If they land on the same
     * row, or both map to null, nothing is redrawn.
     */
    fun activeCandidates(activeCandNo: Int) {
        val previous = mActiveCandNo
        if (previous == activeCandNo) return
        val previousVisible = CandidateHighlightPolicy.selectedPosition(previous, candidates.size)
        mActiveCandNo = activeCandNo
        val currentVisible = CandidateHighlightPolicy.selectedPosition(activeCandNo, candidates.size)
        if (previousVisible == currentVisible) return
        if (previousVisible != null) notifyItemChanged(previousVisible)
        if (currentVisible != null) notifyItemChanged(currentVisible)
    }

    /**
     * Redraws every row and records the full refresh in the performance trace.
     */
    fun notifyChanged() {
        ImePerformanceTrace.recordAdapterFullRefresh()
        notifyDataSetChanged()
    }

    inner class SymbolHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Item 的 TextView 组件
        var textView: EmojiTextView = ViewCompat.requireViewById(itemView, R.id.gv_candidates_bar_item)
        /**
         * Read once from the inflated layout; binds use these values to restore the default look
         * after a preview or strip style.
         */
        val defaultMinimumWidth = textView.minWidth
        val defaultPaddingStart = textView.paddingStart
        val defaultPaddingTop = textView.paddingTop
        val defaultPaddingEnd = textView.paddingEnd
        val defaultPaddingBottom = textView.paddingBottom
        /**
         * Set by onBindViewHolder before any touch on this row can reach the guard.
         */
        internal var candidateClickableHeight = Int.MAX_VALUE
        /**
         * Touch slop in pixels for this device.
         */
        private val edgeSlop = ViewConfiguration.get(textView.context).scaledTouchSlop
        internal val touchGuard = CandidateTouchGestureGuard()

        init {
            val defaultTextColor = if (ThemeManager.getActiveTheme().isDark) {
                ThemeManager.getActiveTheme().getKeyTextColor()
            } else {
                KeyboardUiColors.keyText
            }
            textView.setTextColor(defaultTextColor)
            // Unlisted actions, such as extra pointers, return false so the view handles them as
            // usual. When the guard consumes an event, the pressed state is cleared so the accent
            // disappears. Returning true also keeps the view from handling that event, so the
            // click callback is not reached.
            textView.setOnTouchListener { view, event ->
                val phase = when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> CandidateTouchPhase.Down
                    MotionEvent.ACTION_MOVE -> CandidateTouchPhase.Move
                    MotionEvent.ACTION_UP -> CandidateTouchPhase.Up
                    MotionEvent.ACTION_CANCEL -> CandidateTouchPhase.Cancel
                    else -> return@setOnTouchListener false
                }
                val consume = touchGuard.onTouch(
                    phase = phase,
                    y = event.y,
                    clickableHeight = candidateClickableHeight,
                    edgeSlop = edgeSlop
                )
                if (consume) {
                    view.isPressed = false
                }
                consume
            }
        }
    }

    /**
     * Rows count as the same item when stableId matches and are left unchanged only when the whole
     * CandidateUiItem is equal. So a text change with the same id becomes a change rather than a
     * remove and insert.
     */
    private class CandidateDiff(
        private val oldItems: List<CandidateUiItem>,
        private val newItems: List<CandidateUiItem>
    ) : DiffUtil.Callback() {
        override fun getOldListSize() = oldItems.size
        override fun getNewListSize() = newItems.size
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
            oldItems[oldItemPosition].stableId == newItems[newItemPosition].stableId
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
            oldItems[oldItemPosition] == newItems[newItemPosition]
    }
}
