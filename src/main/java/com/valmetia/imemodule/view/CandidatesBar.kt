package com.valmetia.imemodule.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valmetia.imemodule.R
import com.valmetia.imemodule.adapter.CandidatesBarAdapter
import com.valmetia.imemodule.candidate.CandidateDataUpdateMode
import com.valmetia.imemodule.candidate.CandidateViewportPolicy
import com.valmetia.imemodule.data.theme.ThemeManager
import com.valmetia.imemodule.keyboard.KeyboardUiColors
import com.valmetia.imemodule.singleton.EnvironmentSingleton
import com.valmetia.imemodule.utils.DevicesUtils

/**
 * 候选词栏：上方一行组合态（拼音），下方横向滚动的候选列表与右侧的展开/收起按钮。没有组合态和候选时显示为空闲状态。
 * 候选列表滚动到末尾时请求下一页。
 */
class CandidatesBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    private val compositionView = TextView(context)
    private val candidatesView = RecyclerView(context)
    private val rightControlView = ImageView(context)
    val adapter = CandidatesBarAdapter(context)
    private val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    private val scheduler by lazy { CandidateRenderScheduler(render = { snapshot, _, _ -> render(snapshot) }) }

    /** The snapshot on screen. */
    var snapshot: CandidateUiSnapshot? = null
        private set
    var rightControl = CandidateRightControl.EXPAND
        private set
    var isToolbarShown = true
        private set

    private var onCandidateClick: ((CandidateUiItem) -> Unit)? = null
    private var onNextPage: (() -> Unit)? = null
    private var onRightControl: ((CandidateRightControl) -> Unit)? = null

    init {
        orientation = VERTICAL
        compositionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        compositionView.setPadding(dp(10), 0, dp(10), 0)
        compositionView.gravity = Gravity.CENTER_VERTICAL
        compositionView.visibility = View.GONE
        addView(compositionView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        val row = LinearLayout(context).apply { orientation = HORIZONTAL }
        candidatesView.layoutManager = layoutManager
        candidatesView.adapter = adapter
        candidatesView.itemAnimator = null
        row.addView(candidatesView, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        rightControlView.setImageResource(R.drawable.sdk_level_list_candidates_display)
        rightControlView.contentDescription = context.getString(R.string.more)
        rightControlView.setOnClickListener { onRightControl?.invoke(rightControl) }
        row.addView(rightControlView, LayoutParams(dp(44), LayoutParams.MATCH_PARENT))
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        adapter.setOnCandidateClickListener { candidate ->
            // A word chosen on the bar sounds and vibrates as one chosen in the expanded grid.
            DevicesUtils.tryPlayKeyDown()
            DevicesUtils.tryVibrate(this)
            onCandidateClick?.invoke(candidate)
        }
        candidatesView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) onScrollIdle()
            }
        })
        updateTheme()
    }

    fun setOnCandidateClickListener(listener: (CandidateUiItem) -> Unit) {
        onCandidateClick = listener
    }

    fun setOnNextPageListener(listener: () -> Unit) {
        onNextPage = listener
    }

    fun setOnRightControlListener(listener: (CandidateRightControl) -> Unit) {
        onRightControl = listener
    }

    fun updateTheme() {
        val theme = ThemeManager.getActiveTheme()
        setBackgroundColor(if (theme.isDark) theme.keyboardColor else KeyboardUiColors.lightSurface)
        compositionView.setTextColor(if (theme.isDark) theme.keyTextColor else KeyboardUiColors.keyText)
        adapter.notifyChanged()
    }

    /** Shows [snapshot] on the next frame; snapshots offered before it collapse into the newest. */
    fun submit(snapshot: CandidateUiSnapshot, eventId: Long? = null) {
        scheduler.submit(snapshot, eventId)
    }

    /** The composition line: [composition] is shown when [visible], else the line is hidden. */
    fun showComposition(composition: String, visible: Boolean) {
        compositionView.text = composition
        compositionView.visibility = if (visible && composition.isNotEmpty()) View.VISIBLE else View.GONE
    }

    fun setExpanded(expanded: Boolean) {
        rightControl = CandidateRightControl.resolve(snapshot?.isAssociate == true, expanded)
        rightControlView.setImageLevel(rightControl.drawableLevel)
    }

    private fun render(snapshot: CandidateUiSnapshot) {
        if (snapshot.shouldRetainCurrentPresentation) return
        val previous = this.snapshot
        this.snapshot = snapshot
        isToolbarShown = CandidateSurfacePolicy.showToolbar(snapshot, isToolbarShown)
        menuView.visibility = if (isToolbarShown) View.VISIBLE else View.GONE
        val appended = previous != null && previous.composition == snapshot.composition &&
            previous.isAssociate == snapshot.isAssociate && snapshot.candidates.size > previous.candidates.size &&
            snapshot.candidates.take(previous.candidates.size).map { it.text } == previous.candidates.map { it.text }
        val mode = if (appended) CandidateDataUpdateMode.APPEND else CandidateDataUpdateMode.REPLACE
        val anchor = CandidateViewportPolicy.positionAfterDataUpdate(layoutManager.findFirstVisibleItemPosition(), mode)
        val environment = EnvironmentSingleton.getInstance()
        val touchRegion = CandidateTouchRegionPolicy.dimensions(
            environment.skbWidth,
            environment.heightForCandidates,
            candidatesView.height.takeIf { it > 0 } ?: environment.heightForCandidates,
        )
        adapter.submitCandidates(
            snapshot.candidates,
            usesSymbolStripLayout = CandidateSymbolStripPolicy.appliesTo(snapshot, adapter.clipboardPreview),
            candidateClickableHeight = touchRegion.clickableHeight,
        )
        adapter.activeCandidates(snapshot.activeIndex + 1)
        layoutManager.scrollToPositionWithOffset(anchor, 0)
        rightControl = CandidateRightControl.resolve(snapshot.isAssociate, rightControl == CandidateRightControl.COLLAPSE)
        rightControlView.setImageLevel(rightControl.drawableLevel)
    }

    private fun onScrollIdle() {
        val current = snapshot ?: return
        val viewport = CandidateViewportPolicy.captureIdleViewport(
            layoutManager.findFirstVisibleItemPosition(),
            layoutManager.findLastVisibleItemPosition(),
            adapter.itemCount,
            canRequestNextPage = !current.isAssociate && !current.isPending && current.source == CandidateUiSource.ENGINE,
        )
        if (viewport.shouldRequestNextPage) onNextPage?.invoke()
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val environment = EnvironmentSingleton.getInstance()
        // A shown composition line sits above the words' row, which keeps the whole candidate area.
        val line = if (compositionView.visibility != View.VISIBLE) 0
        else compositionView.run { measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED); measuredHeight }
        val height = environment.heightForCandidates + environment.heightForComposingView + line
        super.onMeasure(
            widthMeasureSpec,
            if (height > 0) MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY) else heightMeasureSpec
        )
    }

    // Tool panel menu and expanded candidates header
    private val menuView = ImageView(context)
    private var onMenu: (() -> Unit)? = null
    private var expandedHeader: View? = null

    init {
        menuView.setImageResource(R.drawable.ic_menu_menu)
        menuView.contentDescription = "\u83dc\u5355"
        menuView.setPadding(dp(10), dp(10), dp(10), dp(10))
        menuView.setOnClickListener { onMenu?.invoke() }
        val row = candidatesView.parent as LinearLayout
        row.addView(menuView, row.indexOfChild(rightControlView), LayoutParams(dp(44), LayoutParams.MATCH_PARENT))
    }

    fun setOnMenuListener(listener: () -> Unit) {
        onMenu = listener
    }

    /** Puts [header] (the expanded grid's tabs) in place of the candidates row; null gives the row back. */
    fun showExpandedHeader(header: View?) {
        if (header === expandedHeader) return
        val row = candidatesView.parent as LinearLayout
        expandedHeader?.let(row::removeView)
        expandedHeader = header
        if (header != null) {
            (header.parent as? android.view.ViewGroup)?.removeView(header)
            row.addView(header, row.indexOfChild(candidatesView), LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        candidatesView.visibility = if (header == null) View.VISIBLE else View.GONE
        menuView.visibility = if (header == null && isToolbarShown) View.VISIBLE else View.GONE
        setExpanded(header != null)
    }
}
