/*
 * Builds an expert picker: an optional keyboard image with up to three removable pills for the
 * chosen experts, then category tabs, a status line and a horizontally paged row of expert cards
 * with page dots. The `selected` id list is the shared state: every change goes through `render`,
 * which redraws the pills, tabs and pages and reports the ids the repository still resolves to
 * `onSelectionChanged`. Page layout depends on the pager's width, so pages are built only after a
 * width is known, and a height given in `onMeasure` shrinks the preview and cards. Catalog loading
 * runs in a main-thread coroutine tied to window attachment.
 */
package com.valmetia.imemodule.expert

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.core.widget.TextViewCompat

import com.valmetia.imemodule.BuildConfig
import com.valmetia.imemodule.R
import com.valmetia.imemodule.images.CdnImageLoader
import com.valmetia.imemodule.images.CdnImages
import com.valmetia.imemodule.ui.main.showExpertIntroDialog

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Renders an optional keyboard preview with the selected experts and a paged,
 * two-column expert picker grouped by category.
 */
internal class ExpertPickerView(
    context: Context,
    initialSelection: List<String>,
    private val onSelectionChanged: (List<String>) -> Unit,
    private val showKeyboardPreview: Boolean = true,
    private val onRequiredContextSelected: ((CommunicationExpert) -> Unit)? = null,
    private val expandPreviewArea: Boolean = false,
    private val onAddCustomExpert: (() -> Unit)? = null,
    private val onEditCustomExpert: ((String) -> Unit)? = null,
    private val showCustomExpertEntry: Boolean = true
) : LinearLayout(context) {
    // The call forms of ExpertSelectionFragment and SetupActivity.
    constructor(
        context: Context,
        initialSelection: List<String>,
        onSelectionChanged: (List<String>) -> Unit,
        showHistory: ((CommunicationExpert) -> Unit)?,
        showCustomExperts: Boolean,
        addCustom: (() -> Unit)?,
        editCustom: ((String) -> Unit)?
    ) : this(context, initialSelection, onSelectionChanged, true, showHistory, false, addCustom, editCustom, showCustomExperts)

    /**
     * Same defaults as the constructor above, with `showCustomExpertEntry` placed fourth instead
     * of fifth.
     */
    constructor(
        context: Context,
        initialSelection: List<String>,
        onChanged: (List<String>) -> Unit,
        // Declared before onContextClick so the two forms differ on the JVM; callers name them.
        showCustomExpertEntry: Boolean,
        onContextClick: ((CommunicationExpert) -> Unit)?,
        onAddCustomExpert: (() -> Unit)?,
        onEditCustomExpert: ((String) -> Unit)?
    ) : this(context, initialSelection, onChanged, true, onContextClick, false, onAddCustomExpert, onEditCustomExpert, showCustomExpertEntry)

    /**
     * Ordered ids of the chosen experts, never more than three; the order is also the order of the
     * preview pills and the slot a replacement takes.
     */
    private val selected = ExpertIdMigration.normalize(initialSelection).take(3).toMutableList()
    private val categoryHost = LinearLayout(context)
    private val previewSlots = LinearLayout(context)
    /**
     * Horizontal pager whose scroll is pinned to whole pages: a page is `pageStride` pixels wide,
     * so after a drag ends on scrollX 900 with a stride of 618 the ratio 1.46 rounds to page 1.
     */
    private val pager = object : HorizontalScrollView(context) {
        override fun onTouchEvent(ev: MotionEvent): Boolean {
            val handled = super.onTouchEvent(ev)
            // Snapping on CANCEL as well as UP keeps the pager from stopping between pages when a
            // parent takes the gesture.
            if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
                // Settle on the nearest page once the finger lifts.
                if (pageStride > 0) snapToPage((scrollX.toFloat() / pageStride).roundToInt())
            }
            return handled
        }
    }
    /**
     * Only child of the pager; it holds one row per page.
     */
    private val pagerTrack = LinearLayout(context)
    private val dotsHost = LinearLayout(context)
    private var category = CATEGORY_ALL
    private val catalogStatus = TextView(context)
    private var loadingJob: Job? = null
    /**
     * Card height in dp, starting at the maximum and lowered by the fit methods to no less than
     * 80.
     */
    private var cardHeight = CARD_HEIGHT
    /**
     * Pixel width of one page, 0 until `rebuildPages` runs; every page division checks it first to
     * avoid dividing by zero.
     */
    private var pageStride = 0
    private var activePage = 0
    /**
     * Last pager width used for pages, so height changes can rebuild pages before the next layout.
     */
    private var lastPagerWidth = 0
    /**
     * Width given by the last `onMeasure`, used to scale the centered preview horizontally.
     */
    private var availablePreviewWidth = 0
    /**
     * Set only in the expanded preview layout, where the preview is scaled inside its own region.
     */
    private var keyboardPreview: View? = null

    init {
        // The selection is filtered against a cached catalog here, when one exists; otherwise the
        // filtering waits for the refresh started on attach.
        CommunicationExpertRepository.initialize(context)
        if (CommunicationExpertRepository.hasSnapshot) {
            selected.retainAll(CommunicationExpertRepository.experts.mapTo(mutableSetOf()) { it.id })
        }
        orientation = VERTICAL
        setBackgroundColor(Color.TRANSPARENT)

        if (showKeyboardPreview) {
            val preview = buildPreview()
            // In the expanded layout the preview sits centered inside a full-width slot, so child
            // 0 is the slot region that `fitCenteredPreview` resizes, not the preview itself.
            if (expandPreviewArea) {
                val slot = FrameLayout(context)
                keyboardPreview = preview
                slot.addView(
                    preview,
                    FrameLayout.LayoutParams(dp(320), dp(PREVIEW_HEIGHT), Gravity.CENTER)
                )
                addView(slot, LayoutParams(LayoutParams.MATCH_PARENT, dp(PREVIEW_HEIGHT)))
            } else {
                val previewParams = LayoutParams(dp(320), dp(PREVIEW_HEIGHT)).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                }
                addView(preview, previewParams)
            }
        }

        // With an expanded preview the picker takes the leftover height through weight 1,
        // otherwise it wraps its content.
        val picker = buildPickerSurface()
        val pickerParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            if (expandPreviewArea) 0 else LayoutParams.WRAP_CONTENT,
            if (expandPreviewArea) 1f else 0f
        ).apply {
            topMargin = if (showKeyboardPreview && !expandPreviewArea) dp(PREVIEW_TO_PICKER_GAP) else 0
        }
        addView(picker, pickerParams)
        // Resets to the first page; pages appear only once the pager has a width, through the
        // layout listener set up while building the picker.
        render(resetPage = true)
    }

    /**
     * Splits a pixel height between the preview and the cards. With density 2 and 1200 px: fixed
     * is 238 px, the gap 24 px, the preview 1200-238-24-476 capped at 438 px, and the cards get
     * (1200-238-24-438)/2 = 250 dp, capped at 238.
     */
    fun fitWithinHeight(available: Int) {
        if (expandPreviewArea && showKeyboardPreview) {
            fitCenteredPreview(available)
            return
        }
        val fixed = dp(PICKER_TOP_PADDING + CATEGORY_HEIGHT + CATEGORY_BOTTOM_GAP + DOTS_HEIGHT) +
            if (catalogStatus.visibility == VISIBLE) dp(32) else 0
        val previewView = if (showKeyboardPreview) getChildAt(0) else null
        val gap = if (showKeyboardPreview) dp(PREVIEW_TO_PICKER_GAP) else 0
        // The preview gets what is left after a full-height card row, between 0 and its natural
        // height.
        val preview = (available - fixed - gap - dp(CARD_HEIGHT)).coerceIn(0, dp(PREVIEW_HEIGHT))
        if (previewView != null && previewView.layoutParams.height != preview) {
            previewView.layoutParams = previewView.layoutParams.apply { height = preview }
        }
        // Cards then take what the preview left, converted back to dp and held between 80 and the
        // maximum.
        val cards = ((available - fixed - gap - preview) / resources.displayMetrics.density)
            .toInt()
            .coerceIn(80, CARD_HEIGHT)
        if (cards != cardHeight) {
            cardHeight = cards
            pager.layoutParams = pager.layoutParams.apply { height = dp(cardHeight) }
            // Card views use a fixed height, so existing pages are rebuilt rather than relaid out.
            if (lastPagerWidth > 0) rebuildPages(lastPagerWidth)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        availablePreviewWidth = MeasureSpec.getSize(widthMeasureSpec)
        // Fitting runs before `super.onMeasure` so the changed layout params take effect in this
        // same measure pass; an unbounded height leaves sizes unchanged.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            fitWithinHeight(MeasureSpec.getSize(heightMeasureSpec))
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Expanded layout: cards are sized first, reserving 112 dp for the preview, then the preview
     * region takes the rest up to its maximum and the preview is scaled to fit it. With density 2,
     * 1400 px tall and 720 px wide, cards stay 238 dp, the region is min(632, 686) = 632 px and
     * the scale is min(1, 600/438, 656/640) = 1.
     */
    private fun fitCenteredPreview(available: Int) {
        val fixed = dp(
            PICKER_TOP_PADDING + CATEGORY_HEIGHT + CATEGORY_BOTTOM_GAP + DOTS_HEIGHT
        ) + if (catalogStatus.visibility == VISIBLE) dp(32) else 0
        val cards = ((available - fixed - dp(112)) /
            resources.displayMetrics.density).toInt().coerceIn(80, CARD_HEIGHT)
        if (cards != cardHeight) {
            cardHeight = cards
            pager.layoutParams = pager.layoutParams.apply { height = dp(cardHeight) }
            if (lastPagerWidth > 0) rebuildPages(lastPagerWidth)
        }
        val regionHeight = min(dp(PREVIEW_REGION_HEIGHT), max(available - fixed - dp(cardHeight), 0))
        getChildAt(0).let { region ->
            if (region.layoutParams.height != regionHeight) {
                region.layoutParams = region.layoutParams.apply { height = regionHeight }
            }
        }
        val verticalScale = (regionHeight - dp(16)).coerceAtLeast(0).toFloat() / dp(
            PREVIEW_HEIGHT
        )
        val horizontalScale = (availablePreviewWidth - dp(32)).coerceAtLeast(0).toFloat() / dp(320)
        // The preview is only scaled down, never enlarged above its designed size.
        val scale = min(1f, min(verticalScale, horizontalScale))
        keyboardPreview?.apply {
            scaleX = scale
            scaleY = scale
        }
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Each attach loads the catalog again; detaching cancels it.
        refreshCatalog()
    }

    override fun onDetachedFromWindow() {
        // Cancelling stops the coroutine so it does not touch views after detach; clearing the
        // reference lets the next attach start a new load.
        loadingJob?.cancel()
        loadingJob = null
        super.onDetachedFromWindow()
    }

    /**
     * Loads the expert catalog and redraws. A load already running wins, so repeated taps on the
     * retry text are ignored while one is active. `force` is passed on to the repository only on a
     * user retry.
     */
    private fun refreshCatalog(force: Boolean = false) {
        if (loadingJob?.isActive == true) return
        // The loading text is shown only when there is no cached catalog to display meanwhile.
        catalogStatus.visibility =
            if (CommunicationExpertRepository.hasSnapshot) GONE else VISIBLE
        catalogStatus.text = "正在加载专家…"
        // Disabled while loading so the status text cannot be tapped; the `finally` block enables
        // it again for retry.
        catalogStatus.isEnabled = false
        loadingJob = CoroutineScope(Dispatchers.Main.immediate).launch {
            try {
                CommunicationExpertRepository.refresh(context.applicationContext, force)
                // Ids the new catalog no longer contains are dropped before rendering.
                selected.retainAll(CommunicationExpertRepository.experts.mapTo(mutableSetOf()) { it.id })
                catalogStatus.text =
                    if (CommunicationExpertRepository.experts.isEmpty()) "暂无可用专家，点击刷新" else ""
                catalogStatus.visibility =
                    if (CommunicationExpertRepository.experts.isEmpty()) VISIBLE else GONE
                render(resetPage = false)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (BuildConfig.DEBUG) {
                    Log.w(
                        "ExpertCatalog",
                        "Refresh failed (${error.javaClass.simpleName})"
                    )
                }
                // On failure the text says whether cached experts are still shown; it stays
                // visible as a tap target for a forced retry.
                catalogStatus.text =
                    if (CommunicationExpertRepository.hasSnapshot) "更新失败，已显示缓存 · 点击重试"
                    else "专家加载失败 · 点击重试"
                render(resetPage = false)
            } finally {
                catalogStatus.isEnabled = true
            }
        }
    }

    /**
     * Returns a copy so callers cannot change the internal list.
     */
    fun selectedIds(): List<String> = selected.toList()

    /**
     * Natural height in pixels at full card height, ignoring any fitting; without expansion it is
     * dp(219+12+20+48+20+238+31) = dp(588).
     */
    fun visibleContentHeightPx(): Int {
        val preview = if (showKeyboardPreview) (if (expandPreviewArea) PREVIEW_REGION_HEIGHT else PREVIEW_HEIGHT + PREVIEW_TO_PICKER_GAP) else 0
        val top = PICKER_TOP_PADDING
        return dp(preview + top + CATEGORY_HEIGHT + CATEGORY_BOTTOM_GAP + CARD_HEIGHT + DOTS_HEIGHT)
    }

    /**
     * Rounded keyboard image with the pill row laid along its top edge; `previewSlots` is filled
     * by `renderPreviewSlots`.
     */
    private fun buildPreview(): View = FrameLayout(context).apply {
        background = rounded(Color.rgb(231, 232, 237), 26)
        clipToOutline = true
        clipChildren = false
        addView(
            ImageView(context).apply {
                CdnImageLoader.load(this, CdnImages.url("expert_picker_keyboard"))
                scaleType = ImageView.ScaleType.FIT_XY
            },
            FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        )
        previewSlots.orientation = HORIZONTAL
        previewSlots.gravity = Gravity.CENTER_VERTICAL or Gravity.START
        addView(
            previewSlots,
            FrameLayout.LayoutParams(MATCH_PARENT, dp(34), Gravity.TOP).apply {
                leftMargin = dp(4)
                rightMargin = dp(12)
                topMargin = dp(4)
            }
        )
    }

    private fun buildPickerSurface(): View = LinearLayout(context).apply {
        orientation = VERTICAL
        setPadding(0, dp(PICKER_TOP_PADDING), 0, 0)
        background = topRounded(Color.WHITE, 30)

        categoryHost.orientation = HORIZONTAL
        categoryHost.gravity = Gravity.CENTER
        categoryHost.setPadding(dp(3), dp(3), dp(3), dp(3))
        categoryHost.background = rounded(Color.rgb(247, 248, 250), 12)
        // Each tab stores its category as its tag, which `renderCategories` compares to highlight
        // the active tab.
        CATEGORIES.forEachIndexed { index, value ->
            val tab = TextView(context).apply {
                text = value
                textSize = 14f
                gravity = Gravity.CENTER
                includeFontPadding = false
                isClickable = true
                tag = value
                setOnClickListener {
                    // A tap on the tab already active does nothing, so the page is not reset.
                    if (category != value) {
                        category = value
                        render(resetPage = true)
                    }
                }
            }
            val params = LinearLayout.LayoutParams(0, dp(42), 1f)
            if (index < CATEGORIES.lastIndex) params.marginEnd = dp(4)
            categoryHost.addView(tab, params)
        }
        addView(
            categoryHost,
            LinearLayout.LayoutParams(MATCH_PARENT, dp(CATEGORY_HEIGHT)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                marginStart = dp(16)
                marginEnd = dp(16)
                bottomMargin = dp(CATEGORY_BOTTOM_GAP)
            }
        )

        catalogStatus.textSize = 13f
        catalogStatus.gravity = Gravity.CENTER
        catalogStatus.setTextColor(Color.rgb(85, 91, 102))
        // The status text doubles as a retry button that forces a reload.
        catalogStatus.setOnClickListener {
            refreshCatalog(force = true)
        }
        addView(catalogStatus, LinearLayout.LayoutParams(MATCH_PARENT, dp(32)))
        catalogStatus.visibility = GONE

        pager.isHorizontalScrollBarEnabled = false
        pager.isFillViewport = true
        pager.overScrollMode = OVER_SCROLL_NEVER
        pagerTrack.orientation = HORIZONTAL
        pager.addView(pagerTrack, FrameLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT))
        // Dots follow the scroll as it happens; `snapToPage` settles the final page after a drag.
        pager.setOnScrollChangeListener { _, scrollX, _, _, _ ->
            if (pageStride > 0) updateActivePage((scrollX.toFloat() / pageStride).roundToInt())
        }
        addView(pager, LinearLayout.LayoutParams(MATCH_PARENT, dp(CARD_HEIGHT)))

        dotsHost.gravity = Gravity.CENTER
        dotsHost.setPadding(0, dp(DOTS_GAP), 0, dp(DOTS_GAP))
        dotsHost.clipChildren = false
        dotsHost.clipToPadding = false
        addView(dotsHost, LinearLayout.LayoutParams(MATCH_PARENT, dp(DOTS_HEIGHT)))

        // If the pager has no valid layout yet, pages wait for its first layout; the listener
        // removes itself so it runs once, and later width changes come from `render` or the fit
        // methods.
        if (!pager.isLaidOut || pager.isLayoutRequested) {
            pager.addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    view.removeOnLayoutChangeListener(this)
                    if (view.width > 0 && view.width != lastPagerWidth) {
                        lastPagerWidth = view.width
                        rebuildPages(view.width)
                    }
                }
            })
        } else if (pager.width > 0 && pager.width != lastPagerWidth) {
            lastPagerWidth = pager.width
            rebuildPages(pager.width)
        }
    }

    /**
     * Central redraw after any state change; `resetPage` returns to page 1, used when the category
     * changes. The callback gets only ids the repository can find, so stale ids stay in `selected`
     * but are not reported.
     */
    private fun render(resetPage: Boolean) {
        renderPreviewSlots()
        renderCategories()
        if (resetPage) activePage = 0
        val pageWidth = pager.width.takeIf { it > 0 } ?: lastPagerWidth
        if (pageWidth > 0) rebuildPages(pageWidth)
        onSelectionChanged(
            selected.filter { CommunicationExpertRepository.find(it) != null }
        )
    }

    /**
     * Draws one pill per resolvable selected expert plus a dashed empty pill while fewer than
     * three are chosen: 0 chosen gives 1 slot, 2 give 3, 3 give 3.
     */
    private fun renderPreviewSlots() {
        previewSlots.removeAllViews()
        val active = selected.mapNotNull { CommunicationExpertRepository.find(it) }
        val slotCount = minOf(
            active.size + if (active.size < 3) 1 else 0,
            3
        )
        for (index in 0 until slotCount) {
            val expert = active.getOrNull(index)
            val slot = FrameLayout(context).apply {
                clipChildren = false
                clipToPadding = false
                if (expert != null) {
                    contentDescription = "移除${expert.name}"
                    isFocusable = true
                    // Tapping a filled slot removes that expert and keeps the current page.
                    setOnClickListener {
                        selected.remove(expert.id)
                        render(resetPage = false)
                    }
                }
            }
            val pill = FrameLayout(context).apply {
                background = if (expert == null) {
                    rounded(Color.TRANSPARENT, 13, Color.rgb(153, 153, 153), dashed = true)
                } else {
                    rounded(Color.argb(245, 255, 255, 255), 13)
                }
            }
            if (expert != null) {
                pill.addView(
                    ImageView(context).apply {
                        ExpertAvatarLoader.load(this, expert, false)
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        background = oval(Color.TRANSPARENT)
                        clipToOutline = true
                    },
                    FrameLayout.LayoutParams(dp(14), dp(14), Gravity.CENTER_VERTICAL or Gravity.START).apply {
                        leftMargin = dp(4)
                    }
                )
                pill.addView(
                    label(expert.name, 9f, Color.rgb(23, 25, 29), 500).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        maxLines = 1
                    },
                    FrameLayout.LayoutParams(
                        dp(38), FrameLayout.LayoutParams.MATCH_PARENT,
                        Gravity.END
                    )
                )
            }
            slot.addView(
                pill,
                FrameLayout.LayoutParams(dp(56), dp(26), Gravity.BOTTOM or Gravity.END).apply {
                    rightMargin = dp(5)
                }
            )
            if (expert != null) {
                // The small close mark is drawn on its own and hidden from accessibility; the
                // slot's description already announces removal.
                slot.addView(
                    FrameLayout(context).apply {
                        clipChildren = false
                        clipToPadding = false
                        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                        addView(
                            label("×", 9f, Color.WHITE, 500).apply {
                                background = oval(Color.rgb(45, 45, 45))
                                gravity = Gravity.CENTER
                                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                            },
                            FrameLayout.LayoutParams(dp(11), dp(11), Gravity.TOP or Gravity.END).apply {
                                topMargin = dp(3)
                                rightMargin = 0
                            }
                        )
                    },
                    FrameLayout.LayoutParams(dp(24), dp(24), Gravity.TOP or Gravity.END)
                )
            }
            previewSlots.addView(
                slot,
                LinearLayout.LayoutParams(dp(64), dp(34)).apply {
                    if (index < slotCount - 1) marginEnd = dp(6)
                }
            )
        }
    }

    /**
     * Restyles existing tabs in place; the tabs themselves are created once in
     * `buildPickerSurface`.
     */
    private fun renderCategories() {
        for (index in 0 until categoryHost.childCount) {
            val item = categoryHost.getChildAt(index) as TextView
            val active = item.tag == category
            item.setTextColor(if (active) Color.rgb(23, 25, 29) else Color.rgb(138, 144, 154))
            item.setTypeface(Typeface.create("sans-serif", if (active) Typeface.BOLD else Typeface.NORMAL))
            item.background = if (active) rounded(Color.WHITE, 9) else null
            item.elevation = 0f
        }
    }

    /**
     * Rebuilds every page for a width. Each card is 39% of the width and a page holds two cards
     * plus two gaps: at 720 px and density 2, cards are 281 px and the stride is 562+56 = 618 px.
     */
    private fun rebuildPages(pageWidth: Int) {
        lastPagerWidth = pageWidth
        pagerTrack.removeAllViews()
        val pages = visibleItems().chunked(EXPERTS_PER_PAGE)
        val pagePadding = dp(16)
        val gap = dp(CARD_GAP)
        val cardWidth = (pageWidth * 0.39f).roundToInt().coerceAtLeast(1)
        // The stride counts a gap after each card, so the second card's unused margin becomes
        // space before the next page.
        pageStride = cardWidth * EXPERTS_PER_PAGE + gap * EXPERTS_PER_PAGE
        pagerTrack.setPadding(pagePadding, 0, pagePadding, 0)
        for (page in pages) {
            val row = LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.TOP
                page.forEachIndexed { index, expert ->
                    val card = if (expert == null) buildAddCard() else buildCard(expert)
                    addView(
                        card,
                        LinearLayout.LayoutParams(cardWidth, dp(cardHeight)).apply {
                            if (index < page.lastIndex) marginEnd = gap
                        }
                    )
                }
            }
            pagerTrack.addView(row, LinearLayout.LayoutParams(pageStride, MATCH_PARENT))
        }
        // A saved or old page index is clamped to the new page count, 0 when there are no pages.
        activePage = activePage.coerceIn(0, (pages.size - 1).coerceAtLeast(0))
        renderDots(pages.size)
        // Scrolling must wait for the new track to be laid out, so it is posted; dots are drawn
        // again there after the page index settles.
        pager.post {
            renderDots(pages.size)
            pager.scrollTo(pageStride * activePage, 0)
        }
    }

    /**
     * Draws one dot per page with the active one stretched to 18 dp; a single page or none shows
     * no dots.
     */
    private fun renderDots(pageCount: Int) {
        dotsHost.removeAllViews()
        if (pageCount <= 1) return
        for (index in 0 until pageCount) {
            dotsHost.addView(
                View(context).apply {
                    background = rounded(
                        if (index == activePage) Color.rgb(23, 25, 29) else Color.rgb(217, 221, 229),
                        99
                    )
                },
                LinearLayout.LayoutParams(
                    if (index == activePage) dp(18) else dp(6), dp(3)
                ).apply {
                    if (index < pageCount - 1) marginEnd = dp(4)
                }
            )
        }
    }

    /**
     * Clamps the target to existing pages, animates there, and updates the dots at once instead of
     * waiting for scroll callbacks.
     */
    private fun snapToPage(page: Int) {
        if (pageStride <= 0) return
        val pageCount = visibleItems().chunked(EXPERTS_PER_PAGE).size
        val target = page.coerceIn(0, (pageCount - 1).coerceAtLeast(0))
        pager.smoothScrollTo(pageStride * target, 0)
        updateActivePage(target)
    }

    /**
     * Redraws dots only when the page really changes, since scroll events arrive on every pixel of
     * movement.
     */
    private fun updateActivePage(page: Int) {
        val pageCount = visibleItems().chunked(EXPERTS_PER_PAGE).size
        val target = page.coerceIn(0, (pageCount - 1).coerceAtLeast(0))
        if (target == activePage) return
        activePage = target
        renderDots(pageCount)
    }

    /**
     * Experts in the current tab; the all tab shows the whole catalog in repository order.
     */
    private fun visibleExperts(): List<CommunicationExpert> =
        CommunicationExpertRepository.experts.filter {
            category == CATEGORY_ALL || it.category == category
        }

    /**
     * In the 自定义 tab the experts are shown in reverse order and a null entry at the end, when
     * enabled, becomes the add card in `rebuildPages`.
     */
    private fun visibleItems(): List<CommunicationExpert?> = if (category == "自定义") {
        visibleExperts().asReversed() + if (showCustomExpertEntry) listOf<CommunicationExpert?>(null) else emptyList()
    } else {
        visibleExperts()
    }

    private fun buildAddCard(): View = LinearLayout(context).apply {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        background = rounded(
            Color.rgb(248, 249, 251),
            18,
            Color.rgb(176, 184, 196),
            dashed = true
        )
        contentDescription = "创建我的帮手"
        addView(
            label("＋", 34f, Color.rgb(143, 151, 164), 400).apply {
                gravity = Gravity.CENTER
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        )
        addView(
            label("创建我的帮手", 13f, Color.rgb(143, 151, 164), 400).apply {
                gravity = Gravity.CENTER
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(6) }
        )
        isClickable = true
        isFocusable = true
        // Without an add handler the card stays clickable but does nothing.
        setOnClickListener { onAddCustomExpert?.invoke() }
    }

    /**
     * Saves tab, page and selection under the keys `restorePickerState` reads.
     */
    fun pickerState(): Bundle = Bundle().apply {
        putString("category", category)
        putInt("page", activePage)
        putStringArrayList("selected", ArrayList(selected))
    }

    fun restorePickerState(state: Bundle?) {
        if (state == null) return
        // An unknown or missing category falls back to the all tab.
        category = state.getString("category")?.takeIf { it in CATEGORIES } ?: CATEGORY_ALL
        // The page is not checked here; `rebuildPages` clamps it.
        activePage = state.getInt("page", 0)
        state.getStringArrayList("selected")?.let { ids ->
            selected.clear()
            selected.addAll(ids.take(3))
        }
        // Keeps the restored page rather than resetting to page 1.
        render(resetPage = false)
    }

    /**
     * Reloads custom experts and, only when that load succeeded, drops selected custom ids that no
     * longer exist; after a failed load the selection is kept and an error replaces the status
     * text.
     */
    fun refreshCustomExperts(showCustom: Boolean = true) {
        CommunicationExpertRepository.reloadCustom(context)
        if (!CommunicationExpertRepository.customLoadFailed) {
            selected.removeAll {
                CustomExpertPolicy.isCustomId(it) &&
                    CommunicationExpertRepository.find(it) == null
            }
        }
        // Reports the raw list here, before `render` reports the filtered one again.
        onSelectionChanged(selected.toList())
        // Switching to the 自定义 tab starts on its first page; `render` then keeps that page instead
        // of resetting it.
        if (showCustom) {
            category = "自定义"
            activePage = 0
        }
        render(resetPage = false)
        if (CommunicationExpertRepository.customLoadFailed) {
            catalogStatus.text = "本地助手读取失败，请返回后重试"
            catalogStatus.visibility = VISIBLE
        }
    }

    /**
     * Replaces the selection with the stored ids and then goes through `refreshCustomExperts`, so
     * stale custom ids are dropped and the 自定义 tab opens.
     */
    fun restoreSavedSelection() {
        selected.clear()
        selected += ExpertSelectionStore(context).selectedIds()
        refreshCustomExperts()
    }


    /**
     * A tap on the card body opens the intro dialog, while only the bottom button toggles
     * selection; a chosen card gets a blue border and a check button.
     */
    private fun buildCard(expert: CommunicationExpert): View {
        val chosen = expert.id in selected
        val card = FrameLayout(context).apply {
            background = rounded(
                Color.WHITE, 18,
                if (chosen) Color.rgb(135, 169, 255) else Color.rgb(224, 228, 235)
            )
            clipToOutline = true
            isClickable = true
            setOnClickListener { showExpertIntro(expert) }
        }
        val body = LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(12), dp(26), dp(12), dp(20))
        }
        body.addView(
            ImageView(context).apply {
                background = oval(avatarBackground(expert))
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        outline.setOval(0, 0, view.width, view.height)
                    }
                }
                clipToOutline = true
                scaleType = ImageView.ScaleType.CENTER_CROP
                ExpertAvatarLoader.load(this, expert, false)
            },
            LinearLayout.LayoutParams(dp(54), dp(54))
        )
        body.addView(
            label(expert.name, 15f, Color.rgb(23, 25, 29), 650).apply {
                gravity = Gravity.CENTER
                maxLines = 2
                ellipsize = null
                TextViewCompat.setLineHeight(this, dp(20))
            },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                topMargin = dp(8)
            }
        )
        body.addView(
            label(expert.description, 11f, Color.rgb(155, 158, 164), 400).apply {
                gravity = Gravity.CENTER
                // Descriptions are hidden once cards shrink below 150 dp, keeping room for the
                // avatar, name and button.
                visibility = if (cardHeight < 150) GONE else VISIBLE
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                TextViewCompat.setLineHeight(this, dp(15))
                setPadding(dp(4), 0, dp(4), 0)
            },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                topMargin = dp(8)
            }
        )
        body.addView(
            FrameLayout(context).apply {
                background = rounded(
                    if (chosen) Color.rgb(31, 93, 242) else Color.rgb(23, 25, 29), 18
                )
                isEnabled = true
                isClickable = true
                contentDescription =
                    (if (chosen) "取消选择" else "选择") + expert.name
                setOnClickListener { toggleExpert(expert) }
                if (chosen) {
                    addView(
                        ImageView(context).apply {
                            setImageResource(R.drawable.ic_menu_done)
                            setColorFilter(Color.WHITE)
                            scaleType = ImageView.ScaleType.CENTER_INSIDE
                        },
                        FrameLayout.LayoutParams(dp(15), dp(15), Gravity.CENTER)
                    )
                } else {
                    addView(
                        label("选择", 11f, Color.WHITE, 600).apply {
                            text = "选TA"
                            gravity = Gravity.CENTER
                            TextViewCompat.setLineHeight(this, dp(18))
                        },
                        FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                    )
                }
            },
            LinearLayout.LayoutParams(dp(70), dp(30)).apply { topMargin = dp(24) }
        )
        card.addView(body, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        return card
    }

    /**
     * Fixed avatar tints for three ids; every other expert gets the default.
     */
    private fun avatarBackground(expert: CommunicationExpert): Int = when (expert.id) {
        "10001" -> Color.rgb(232, 246, 255)
        "10002" -> Color.rgb(238, 228, 255)
        "10003" -> Color.rgb(255, 234, 237)
        else -> Color.rgb(235, 240, 247)
    }

    /**
     * Adds or removes an expert. Adding when three are already chosen opens the replacement dialog
     * instead of changing anything.
     */
    private fun toggleExpert(expert: CommunicationExpert) {
        val adding = expert.id !in selected
        if (adding && selected.size >= 3) {
            showReplacementDialog(expert)
            return
        }
        if (adding) selected.add(expert.id) else selected.remove(expert.id)
        render(resetPage = false)
        if (adding && expert.requiresContext) {
            // The context callback is posted so it runs after the click and the redraw have
            // finished.
            post { onRequiredContextSelected?.invoke(expert) }
        }
    }

    /**
     * Lets the user pick one of the chosen experts to swap for `incoming`; the replace button
     * stays disabled until a row is picked.
     */
    private fun showReplacementDialog(incoming: CommunicationExpert) {
        val chosenExperts = selected.mapNotNull { CommunicationExpertRepository.find(it) }
        var targetId: String? = null
        val blue = Color.rgb(31, 93, 242)
        val panel = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(dp(22), dp(24), dp(22), dp(22))
            background = rounded(Color.WHITE, 20)
        }
        val dialog = AlertDialog.Builder(context).setView(panel).create()
        panel.addView(
            label("当前最多只能选3个专家，请问替换哪一个？", 18f, Color.rgb(23, 25, 29), 600),
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(16) }
        )
        val primaryButton = label("替换", 16f, Color.WHITE, 500).apply {
            gravity = Gravity.CENTER
            isEnabled = false
            background = rounded(Color.rgb(203, 211, 226), 12)
            setOnClickListener {
                targetId?.let { previousId ->
                    val index = selected.indexOf(previousId)
                    if (index >= 0 && incoming.id !in selected) {
                        selected[index] = incoming.id
                        render(resetPage = false)
                        if (incoming.requiresContext) {
                            post { onRequiredContextSelected?.invoke(incoming) }
                        }
                    }
                }
                dialog.dismiss()
            }
        }
        val rowViews = mutableListOf<Pair<LinearLayout, RadioButton>>()
        chosenExperts.forEach { expert ->
            val radio = RadioButton(context).apply {
                buttonTintList = ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                    intArrayOf(blue, Color.rgb(183, 191, 205))
                )
                // The radio only shows state; the whole row handles the tap.
                isClickable = false
                isFocusable = false
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            val row = LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(12), 0, dp(8), 0)
                background = rounded(Color.rgb(248, 249, 251), 12)
                contentDescription = "替换${expert.name}"
                setOnClickListener {
                    targetId = expert.id
                    // Rows are compared by identity, checking only the tapped row and clearing the
                    // others.
                    rowViews.forEach { (item, choice) ->
                        choice.isChecked = item === this
                        item.isSelected = choice.isChecked
                        item.background = rounded(
                            if (choice.isChecked) Color.rgb(239, 244, 255) else Color.rgb(248, 249, 251),
                            12,
                            if (choice.isChecked) blue else Color.TRANSPARENT
                        )
                    }
                    primaryButton.isEnabled = true
                    primaryButton.background = rounded(blue, 12)
                }
            }
            row.addView(
                ImageView(context).apply {
                    ExpertAvatarLoader.load(this, expert, false)
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    background = oval(Color.TRANSPARENT)
                    clipToOutline = true
                },
                LinearLayout.LayoutParams(dp(36), dp(36))
            )
            row.addView(
                label(expert.name, 16f, Color.rgb(23, 25, 29), 500).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                },
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dp(12) }
            )
            row.addView(radio, LinearLayout.LayoutParams(dp(40), dp(40)))
            rowViews += row to radio
            panel.addView(
                row,
                LinearLayout.LayoutParams(MATCH_PARENT, dp(60)).apply { bottomMargin = dp(10) }
            )
        }
        panel.addView(
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                addView(
                    label("取消", 16f, Color.rgb(85, 91, 102), 500).apply {
                        gravity = Gravity.CENTER
                        background = rounded(Color.WHITE, 12, Color.rgb(218, 222, 229))
                        setOnClickListener { dialog.dismiss() }
                    },
                    LinearLayout.LayoutParams(0, dp(48), 1f).apply { marginEnd = dp(12) }
                )
                addView(primaryButton, LinearLayout.LayoutParams(0, dp(48), 1f))
            },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) }
        )
        dialog.show()
        // The window background is made transparent after showing so the panel's rounded corners
        // are visible; width is the screen minus 40 dp, up to 360 dp.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(min(resources.displayMetrics.widthPixels - dp(40), dp(360)), WRAP_CONTENT)
    }

    private fun showExpertIntro(expert: CommunicationExpert) {
        val chosen = expert.id in selected
        showExpertIntroDialog(
            context,
            expert,
            true,
            chosen,
            true,
            onEditCustomExpert
                ?.takeIf { expert.source == "custom" }
                ?.let { handler -> { handler(expert.id) } }
        ) {
            // Confirming from the intro dialog follows the same add, remove or replace path as the
            // card button.
            toggleExpert(expert)
        }
    }

    /**
     * On API 28 and later the numeric weight is used directly; older versions only have bold for
     * weights of 600 or more and normal below.
     */
    private fun label(value: CharSequence, size: Float, color: Int, weight: Int): TextView = TextView(context).apply {
        text = value
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
        setTextColor(color)
        includeFontPadding = false
        typeface = if (Build.VERSION.SDK_INT >= 28) {
            Typeface.create(Typeface.create("sans-serif", Typeface.NORMAL), weight, false)
        } else {
            Typeface.create("sans-serif", if (weight >= 600) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    /**
     * Without a stroke color `dashed` has no effect; dashed strokes use 4 dp dashes with 3 dp
     * gaps.
     */
    private fun rounded(
        fill: Int, radius: Int, stroke: Int? = null, dashed: Boolean = false
    ): GradientDrawable = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(radius).toFloat()
        stroke?.let {
            if (dashed) setStroke(dp(1), it, dp(4).toFloat(), dp(3).toFloat())
            else setStroke(dp(1), it)
        }
    }

    private fun oval(fill: Int): GradientDrawable =
        GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(fill) }

    private fun topRounded(fill: Int, radius: Int): GradientDrawable =
        GradientDrawable().apply {
            setColor(fill)
            val value = dp(radius).toFloat()
            // The first four radii are the x and y of the top-left and top-right corners, so only
            // the top is rounded.
            cornerRadii = floatArrayOf(value, value, value, value, 0f, 0f, 0f, 0f)
        }

    /**
     * Converts dp to pixels, rounding to the nearest pixel.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).roundToInt()

    companion object {
        private const val CATEGORY_ALL = "全部"
        private val CATEGORIES = ExpertCategory.tabs

        private const val EXPERTS_PER_PAGE = 2
        // Layout sizes below are in dp; the card height is the largest card size, while the
        // smallest is 80 in the fit methods.
        private const val CARD_HEIGHT = 238
        private const val CARD_GAP = 14
        private const val PICKER_TOP_PADDING = 20
        private const val CATEGORY_HEIGHT = 48
        private const val CATEGORY_BOTTOM_GAP = 20
        private const val DOTS_HEIGHT = 31
        private const val DOTS_GAP = 14
        private const val PREVIEW_HEIGHT = 219
        private const val PREVIEW_REGION_HEIGHT = 316
        private const val PREVIEW_TO_PICKER_GAP = 12
    }
}
