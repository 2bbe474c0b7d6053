/*
 * Shows the keyboard's expanded candidate panel: a grid with 14 spans, a header with two mode tabs
 * that switch how candidates are grouped, and a floating delete key. Each refresh builds a
 * snapshot in currentSnapshot, from the active Chinese handwriting session or else from
 * DecodingInfo. The snapshot passes through a CandidateInteractionGuard, which holds it back while
 * the list is touched or scrolling. ExpandedCandidateGrouping then groups it for the current mode,
 * and the adapter receives the result. More candidates are paged in from DecodingInfo when
 * scrolling stops near the end or when fewer than 16 are shown. isLoadingMore and
 * lastPageRequestSize keep a page from being requested again while one is in flight or at an
 * unchanged count. Taps on candidates, syllables and delete are forwarded to InputView.
 */
package com.valmetia.imemodule.keyboard.container

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.StateSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valmetia.imemodule.R
import com.valmetia.imemodule.adapter.ExpandedCandidatesAdapter
import com.valmetia.imemodule.data.theme.Theme
import com.valmetia.imemodule.data.theme.ThemeManager
import com.valmetia.imemodule.entity.keyboard.SoftKey
import com.valmetia.imemodule.keyboard.ExpandedCandidateColors
import com.valmetia.imemodule.keyboard.InputView
import com.valmetia.imemodule.keyboard.KeyboardManager
import com.valmetia.imemodule.keyboard.KeyboardUiColors
import com.valmetia.imemodule.manager.InputModeSwitcher
import com.valmetia.imemodule.service.DecodingInfo
import com.valmetia.imemodule.singleton.EnvironmentSingleton
import com.valmetia.imemodule.utils.DevicesUtils
import com.valmetia.imemodule.view.CandidateInteractionGuard
import com.valmetia.imemodule.view.CandidateUiSnapshot
import com.valmetia.imemodule.view.CandidateUiSource
import com.valmetia.imemodule.view.ExpandedCandidateGrouping
import com.valmetia.imemodule.view.ExpandedCandidateMode
import com.valmetia.inputmethod.handwriting.HandwritingCandidateSession

class CandidatesContainer(context: Context, inputView: InputView) : BaseContainer(context, inputView) {
    private val expandedHeaderHeight = (52 * context.resources.displayMetrics.density).toInt()
    private val deleteKeySize = (58 * context.resources.displayMetrics.density).toInt()
    /**
     * Four rows fill the keyboard height below the header, with a floor of 48dp. At density 2 and
     * skbHeight 800: (800 - 104) / 4 = 174 px. At skbHeight 400: (400 - 104) / 4 = 74, raised to
     * 96.
     */
    private val cellHeight = ((EnvironmentSingleton.instance.skbHeight - expandedHeaderHeight) / 4).coerceAtLeast(
        (48 * context.resources.displayMetrics.density).toInt()
    )
    /**
     * The adapter receives cellHeight once, at construction.
     */
    private val candidatesAdapter = ExpandedCandidatesAdapter(context, cellHeight)
    /**
     * Declared before the tabs because createTab reads it while they are being initialised.
     */
    private var palette = ExpandedCandidateColors.from(ThemeManager.getActiveTheme())
    private var currentMode = ExpandedCandidateMode.FREQUENCY
    /**
     * Empty until the first showCandidatesView call, so that first call never triggers the
     * composition-change reset.
     */
    private var lastComposition = ""
    /**
     * Holds the DecodingInfo candidate count at the last page request; -1 means nothing has been
     * requested since the last reset.
     */
    private var lastPageRequestSize = -1
    private var isLoadingMore = false
    private val interactionGuard = CandidateInteractionGuard<CandidateUiSnapshot>()

    /**
     * The tabs must exist before createHeader runs, because createHeader adds them to the header.
     */
    private val frequencyTab = createTab("词频", ExpandedCandidateMode.FREQUENCY)
    private val singleTab = createTab("单字", ExpandedCandidateMode.SINGLE_CHARACTER)
    private val expandedHeader = createHeader()
    private val candidatesView = RecyclerView(context)
    private val deleteKey = createDeleteKey()

    /**
     * This container never adds the header to its own children; other code reaches it only through
     * this accessor.
     */
    fun expandedHeaderView(): View = expandedHeader

    init {
        setBackgroundColor(palette.surface)
        addView(candidatesView, ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT))
        // The delete key is added after the list, so it draws above the grid.
        addView(deleteKey, ConstraintLayout.LayoutParams(deleteKeySize, deleteKeySize).apply {
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            bottomMargin = (8 * context.resources.displayMetrics.density).toInt()
        })
        // With no item animator, each submitted grid replaces the rows without change animations.
        candidatesView.itemAnimator = null
        candidatesView.layoutManager = GridLayoutManager(context, 14).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int = candidatesAdapter.spanSizeAt(position)
            }
        }
        candidatesView.adapter = candidatesAdapter
        // Bottom padding keeps the last rows clear of the floating delete key
        candidatesView.setPadding(
            0,
            0,
            0,
            deleteKeySize + (16 * candidatesView.context.resources.displayMetrics.density).toInt()
        )
        candidatesView.clipToPadding = false
        // Snapshots arriving while the user touches the list are held back and applied once released
        candidatesView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            // DOWN marks the list as touched and renders anything the guard releases. On UP, the
            // pending snapshot is offered again one frame later, so a fling that has just started
            // can still hold it. CANCEL renders at once. Returning false lets every event reach
            // the list and its items.
            override fun onInterceptTouchEvent(rv: RecyclerView, event: MotionEvent): Boolean {
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> releasePending(interactionGuard.onTouchChanged(true))
                    MotionEvent.ACTION_UP -> interactionGuard.onTouchChanged(false)?.let { pending ->
                        candidatesView.post { releasePending(interactionGuard.offer(pending)) }
                    }
                    MotionEvent.ACTION_CANCEL -> releasePending(interactionGuard.onTouchChanged(false))
                }
                return false
            }
        })
        candidatesView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // The guard treats any non-idle state as scrolling. Once the list settles, held
                // snapshots are released and paging is checked.
                releasePending(interactionGuard.onScrollChanged(newState != RecyclerView.SCROLL_STATE_IDLE))
                if (newState == RecyclerView.SCROLL_STATE_IDLE) loadNextPageIfNeeded()
            }
        })
        candidatesAdapter.setOnCandidateClickListener { candidate ->
            DevicesUtils.tryPlayKeyDown()
            DevicesUtils.tryVibrate(this)
            inputView.chooseAndUpdate(candidate)
        }
        // Choosing a syllable changes the candidate list, so the paging state is cleared;
        // otherwise a request at a matching count would be skipped.
        candidatesAdapter.setOnSyllableClickListener { syllable ->
            inputView.selectSyllable(syllable)
            lastPageRequestSize = -1
            isLoadingMore = false
            candidatesView.scrollToPosition(0)
        }
        updateTheme(ThemeManager.getActiveTheme())
    }

    /**
     * Called at the end of init as well, once every view exists. Each state in the delete key's
     * background gets its own rounded drawable.
     */
    override fun updateTheme(theme: Theme) {
        palette = ExpandedCandidateColors.from(theme)
        setBackgroundColor(palette.surface)
        expandedHeader.setBackgroundColor(palette.surface)
        refreshTabs()
        deleteKey.imageTintList = ColorStateList.valueOf(palette.text)
        deleteKey.background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), rounded(palette.functionPressed))
            addState(StateSet.WILD_CARD, rounded(palette.function))
        }
        candidatesAdapter.updateTheme(theme)
    }

    private fun createHeader(): LinearLayout = LinearLayout(context).apply {
        gravity = android.view.Gravity.CENTER
        orientation = LinearLayout.HORIZONTAL
        addView(frequencyTab, LinearLayout.LayoutParams((92 * context.resources.displayMetrics.density).toInt(),
            LinearLayout.LayoutParams.MATCH_PARENT))
        addView(singleTab, LinearLayout.LayoutParams((92 * context.resources.displayMetrics.density).toInt(),
            LinearLayout.LayoutParams.MATCH_PARENT))
    }

    /**
     * The tags let styleTab find the label and underline without keeping fields for them. A click
     * does something only when the mode changes. It re-renders the current snapshot under the new
     * grouping, scrolls back to the top, and requests more candidates if fewer than 16 now show.
     */
    private fun createTab(title: String, mode: ExpandedCandidateMode): FrameLayout {
        val underline = View(context).apply {
            tag = TAB_UNDERLINE_TAG
            background = GradientDrawable().apply {
                setColor(KeyboardUiColors.returnKeyBlue)
                cornerRadius = (2 * context.resources.displayMetrics.density).toInt().toFloat()
            }
        }
        val label = TextView(context).apply {
            tag = TAB_LABEL_TAG
            text = title
            gravity = android.view.Gravity.CENTER
            includeFontPadding = false
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            textSize = 18f
            setTextColor(palette.text)
        }
        return FrameLayout(context).apply {
            isClickable = true
            isFocusable = true
            setOnClickListener {
                if (currentMode != mode) {
                    currentMode = mode
                    refreshTabs()
                    render(currentSnapshot())
                    candidatesView.scrollToPosition(0)
                    ensureViewportFilled()
                }
            }
            addView(label, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                (40 * context.resources.displayMetrics.density).toInt(), android.view.Gravity.CENTER))
            addView(underline, FrameLayout.LayoutParams((24 * context.resources.displayMetrics.density).toInt(),
                (3 * context.resources.displayMetrics.density).toInt(),
                android.view.Gravity.BOTTOM or android.view.Gravity.CENTER_HORIZONTAL).apply {
                bottomMargin = (2 * context.resources.displayMetrics.density).toInt()
            })
        }
    }

    private fun refreshTabs() {
        styleTab(frequencyTab, currentMode == ExpandedCandidateMode.FREQUENCY)
        styleTab(singleTab, currentMode == ExpandedCandidateMode.SINGLE_CHARACTER)
    }

    /**
     * INVISIBLE keeps the underline's space, so selecting a tab does not shift its label. An
     * unselected tab shows a background only while pressed.
     */
    private fun styleTab(tab: FrameLayout, selected: Boolean) {
        val label = tab.findViewWithTag<TextView>(TAB_LABEL_TAG)
        val underline = tab.findViewWithTag<View>(TAB_UNDERLINE_TAG)
        label.setTextColor(palette.text)
        label.background = if (selected) rounded(palette.selectedTab) else tabBackground()
        underline.visibility = if (selected) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Built anew on each call, so no drawable is shared between the tabs.
     */
    private fun tabBackground(): StateListDrawable = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_pressed), rounded(palette.selectedTab))
        addState(StateSet.WILD_CARD, rounded(Color.TRANSPARENT))
    }

    private fun rounded(color: Int): GradientDrawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = (10 * context.resources.displayMetrics.density).toInt().toFloat()
    }

    /**
     * Returning true from the touch listener consumes the whole gesture, so this key receives the
     * UP event. Sound and vibration fire on DOWN. performClick runs on every UP, even when the
     * release falls outside the key.
     */
    private fun createDeleteKey(): ImageView = ImageView(context).apply {
        setImageResource(R.drawable.sdk_skb_key_delete_icon)
        val padding = (15 * context.resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        isClickable = true
        isEnabled = true
        setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    DevicesUtils.tryPlayKeyDown(KeyEvent.KEYCODE_DEL)
                    DevicesUtils.tryVibrate(this@CandidatesContainer)
                }
                MotionEvent.ACTION_UP -> {
                    // Delete only fires when the finger is released inside the key
                    val inside = event.x in 0f..view.width.toFloat() &&
                        event.y in 0f..view.height.toFloat()
                    // With a 116 px wide key, releasing at x = 130 is outside the bounds, so no
                    // delete is sent.
                    if (inside) inputView.responseKeyEvent(SoftKey(KeyEvent.KEYCODE_DEL))
                    view.performClick()
                }
            }
            true
        }
    }

    /**
     * Nothing happens while the engine has a candidate update pending. An empty or associate-only
     * list makes KeyboardManager switch keyboards instead of showing this panel. A new composition
     * resets the mode to frequency, clears paging and scrolls to the top. The snapshot is rendered
     * only if the guard does not hold it.
     */
    fun showCandidatesView() {
        val snapshot = currentSnapshot()
        if (snapshot.source == CandidateUiSource.ENGINE && DecodingInfo.isCandidateUpdatePending) return
        if (snapshot.candidates.isEmpty() || snapshot.isAssociate) {
            KeyboardManager.instance.switchKeyboard()
            return
        }
        if (lastComposition.isNotEmpty() && lastComposition != snapshot.composition) {
            currentMode = ExpandedCandidateMode.FREQUENCY
            lastPageRequestSize = -1
            isLoadingMore = false
            refreshTabs()
            candidatesView.scrollToPosition(0)
        }
        lastComposition = snapshot.composition
        interactionGuard.offer(snapshot)?.let { render(it); ensureViewportFilled() }
    }

    private fun currentSnapshot(): CandidateUiSnapshot {
        // The handwriting session wins only in Chinese handwriting mode with an active session;
        // otherwise the engine's presentation is combined with DecodingInfo.activeCandidate.
        val handwriting = HandwritingCandidateSession.snapshot
            .takeIf { InputModeSwitcher.isChineseHandWriting() && it.isActive }
        return if (handwriting != null) {
            CandidateUiSnapshot.createHandwriting(handwriting)
        } else {
            val presentation = DecodingInfo.getCandidatePresentation()
            CandidateUiSnapshot.create(
                presentation.revision,
                presentation.composition,
                presentation.candidates,
                DecodingInfo.activeCandidate,
                presentation.isAssociate,
                presentation.associationSnapshot,
                presentation.isPending
            )
        }
    }

    private fun render(snapshot: CandidateUiSnapshot) {
        candidatesAdapter.submitGrid(
            ExpandedCandidateGrouping.build(snapshot.candidates, snapshot.composition, currentMode)
        )
    }

    /**
     * A null snapshot means the guard released nothing.
     */
    private fun releasePending(snapshot: CandidateUiSnapshot?) {
        if (snapshot != null) {
            render(snapshot)
        }
    }

    /**
     * Both limits must hold. First, the last visible item must be within 8 of the adapter's item
     * count. Second, the last candidate at or before it must be within 5 of DecodingInfo's total.
     * Example: 40 items with the last visible at 33 passes, since 33 ≥ 32. A candidate at
     * displayPosition 96 out of 100 then gives 4 ≤ 5, so a request is made. Handwriting candidates
     * are never paged.
     */
    private fun loadNextPageIfNeeded() {
        if (currentSnapshot().source == CandidateUiSource.HANDWRITING) return
        val layoutManager = candidatesView.layoutManager as? GridLayoutManager ?: return
        val last = layoutManager.findLastVisibleItemPosition()
        if (last < 0 || last < candidatesAdapter.itemCount - EXPANDED_NEXT_PAGE_THRESHOLD) return
        val lastCandidate = candidatesAdapter.lastCandidateBefore(last) ?: return
        val candidateCount = DecodingInfo.getCandidateSize()
        if (candidateCount - lastCandidate.displayPosition > NEXT_PAGE_THRESHOLD) return
        requestNextPage()
    }

    private fun ensureViewportFilled() {
        if (currentSnapshot().source == CandidateUiSource.HANDWRITING) return
        // Only a grid holding fewer than 16 candidates asks for a prefetch.
        if (candidatesAdapter.candidateCount >= MIN_VISIBLE_CANDIDATES) return
        requestNextPage(prefetch = true)
    }

    private fun requestNextPage(prefetch: Boolean = false) {
        val candidateCount = DecodingInfo.getCandidateSize()
        // An equal count means the last request at this size added nothing new, so asking again is
        // skipped until a reset or a growth in the count.
        if (isLoadingMore || lastPageRequestSize == candidateCount) return
        isLoadingMore = true
        lastPageRequestSize = candidateCount
        DecodingInfo.requestNextPage { update ->
            post {
                // isLoadingMore is cleared before the empty-reply check, so a reply adding nothing
                // still unlocks later requests. lastPageRequestSize stays equal to the count,
                // which blocks a repeat at that count.
                isLoadingMore = false
                if (update.appendedCandidateCount <= 0) return@post
                render(currentSnapshot())
                // Loading keeps chaining until 16 candidates show. Example: 10 candidates plus 6
                // appended gives 16, and ensureViewportFilled then stops.
                if (prefetch || candidatesAdapter.candidateCount < MIN_VISIBLE_CANDIDATES) {
                    ensureViewportFilled()
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        // The guard is cleared so a held snapshot is not rendered after the panel leaves the
        // window.
        interactionGuard.clear()
        super.onDetachedFromWindow()
    }

    private companion object {
        /**
         * Distance from DecodingInfo's candidate total, counted in candidates.
         */
        const val NEXT_PAGE_THRESHOLD = 5
        /**
         * Distance from the adapter's end, counted in items.
         */
        const val EXPANDED_NEXT_PAGE_THRESHOLD = 8
        const val MIN_VISIBLE_CANDIDATES = 16
        const val TAB_LABEL_TAG = "candidate_tab_label"
        const val TAB_UNDERLINE_TAG = "candidate_tab_underline"
    }
}
