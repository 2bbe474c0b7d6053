package com.valmetia.start

import android.app.Activity
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputBinding
import android.view.inputmethod.InputMethod
import android.widget.EditText
import com.valmetia.imemodule.application.Launcher
import com.valmetia.imemodule.entity.keyboard.SoftKey
import com.valmetia.imemodule.keyboard.InputView
import com.valmetia.imemodule.keyboard.KeyboardManager
import com.valmetia.imemodule.keyboard.container.HandwritingContainer
import com.valmetia.imemodule.keyboard.container.InputBaseContainer
import com.valmetia.imemodule.service.DecodingInfo
import com.valmetia.imemodule.service.ImeService
import com.valmetia.imemodule.view.CandidateUiSource
import com.valmetia.imemodule.keyboard.SpaceVoiceKeyPolicy
import com.valmetia.imemodule.voice.model.VoiceInputState
import com.valmetia.inputmethod.RimeEngine
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of running the input method, as Android does it: an activity with an editor, the
 * input method service bound to that editor's InputConnection (InputMethod.bindInput/startInput),
 * its window shown, and fingers that tap the soft keys (MotionEvents at a key's centre).
 */
class ImeHost(
    imeOptions: Int = EditorInfo.IME_ACTION_NONE,
    inputType: Int = InputType.TYPE_CLASS_TEXT,
) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val editText = EditText(activity).apply {
        this.inputType = inputType
        this.imeOptions = imeOptions
    }
    val service: ImeService = Robolectric.buildService(ImeService::class.java).create().get()
    val editorInfo = EditorInfo()
    /** The editor actions the editor received. */
    val editorActions = mutableListOf<Int>()
    /** The editor's selection the service last heard of. */
    private var reportedSelection = 0 to 0

    init {
        // The activity shows the editor above the input method's window area.
        val imeArea = android.widget.FrameLayout(activity)
        activity.setContentView(android.widget.LinearLayout(activity).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            addView(editText)
            addView(imeArea)
        })
        editText.requestFocus()
        editText.setOnEditorActionListener { _, actionId, _ -> editorActions += actionId; true }
        val connection = editText.onCreateInputConnection(editorInfo)
        editorInfo.packageName = activity.packageName
        editorInfo.fieldId = editText.id
        val inputMethod = service.onCreateInputMethodInterface() as InputMethod
        inputMethod.bindInput(InputBinding(connection, null, Process.myUid(), Process.myPid()))
        waitForEngine()
        inputMethod.startInput(connection, editorInfo)
        // Showing the window: the input view the service creates goes into the window area.
        imeArea.addView(service.onCreateInputView())
        service.onStartInputView(editorInfo, false)
        idle()
    }

    val inputView: InputView get() = service.mInputView

    val keyboard: InputBaseContainer get() = inputView.inputContainer!!

    val text: String get() = editText.text.toString()

    /**
     * Runs the main looper until the engine has answered every command sent to it; as Android does
     * after an edit, the service hears when the editor's selection moved (onUpdateSelection).
     */
    fun idle() {
        val deadline = System.currentTimeMillis() + 20_000
        val looper = shadowOf(Looper.getMainLooper())
        do {
            looper.idleFor(Duration.ofMillis(20))
            val (oldStart, oldEnd) = reportedSelection
            reportedSelection = editText.selectionStart to editText.selectionEnd
            if (reportedSelection != oldStart to oldEnd) {
                val text = editText.text
                service.onUpdateSelection(oldStart, oldEnd, editText.selectionStart, editText.selectionEnd,
                    BaseInputConnection.getComposingSpanStart(text), BaseInputConnection.getComposingSpanEnd(text))
                continue
            }
            if (!DecodingInfo.isCandidateUpdatePending) {
                looper.idleFor(Duration.ofMillis(20))
                if (!DecodingInfo.isCandidateUpdatePending) return
            }
            Thread.sleep(5)
        } while (System.currentTimeMillis() < deadline)
    }

    /** Taps the key with this label (letters by their lower-case letter). */
    fun tapKey(label: String) {
        val key = keyboard.softKeyboard!!.keys.first { it.keyLabel == label || it.letter() == label }
        tapKey(key)
    }

    fun tapKey(code: Int) = tapKey(key(code))

    /** The shown key with this code. */
    fun key(code: Int): SoftKey = keyboard.softKeyboard!!.keys.first { it.code == code }

    fun tapKey(key: SoftKey) = tapAt(key.drawRect.exactCenterX(), key.drawRect.exactCenterY())

    /** A tap at a point of the keyboard container, sent through the input view. */
    fun tapAt(x: Float, y: Float) {
        val origin = offsetIn(keyboard, inputView)
        val downTime = SystemClock.uptimeMillis()
        val down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x + origin.first, y + origin.second, 0)
        inputView.dispatchTouchEvent(down)
        val up = MotionEvent.obtain(downTime, downTime + 40, MotionEvent.ACTION_UP, x + origin.first, y + origin.second, 0)
        inputView.dispatchTouchEvent(up)
        down.recycle()
        up.recycle()
        idle()
    }

    /** The candidates the bar shows. */
    val candidates: List<String>
        get() = inputView.mSkbCandidatesBarView.snapshot?.candidates.orEmpty().map { it.text }

    /** The composition the engine holds. */
    val composition: String get() = DecodingInfo.composition

    /** Taps the candidate shown with this text in the candidates bar. */
    fun tapCandidate(text: String) {
        val list = findRecycler(inputView.mSkbCandidatesBarView)!!
        val index = candidates.indexOf(text)
        list.scrollToPosition(index)
        idle()
        val item = (0 until list.childCount).map { list.getChildAt(it) }
            .first { (it as android.widget.TextView).text.toString() == text }
        tapView(item)
    }

    private fun findRecycler(view: View): androidx.recyclerview.widget.RecyclerView? {
        if (view is androidx.recyclerview.widget.RecyclerView) return view
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) findRecycler(view.getChildAt(i))?.let { return it }
        return null
    }

    /** Types [keys] letter by letter; a space is the space key. */
    fun type(keys: String) {
        for (c in keys) if (c == ' ') tapKey(android.view.KeyEvent.KEYCODE_SPACE) else tapKey(c.toString())
    }

    /**
     * Waits until no candidate update is pending, so no librime call is still running when the
     * JVM exits.
     */
    fun close() {
        idle()
    }

    private fun offsetIn(view: View, ancestor: View): Pair<Float, Float> {
        var x = 0f
        var y = 0f
        var current: View = view
        while (current !== ancestor) {
            x += current.left - current.scrollX
            y += current.top - current.scrollY
            current = current.parent as View
        }
        return x to y
    }

    private fun waitForEngine() {
        val deadline = System.currentTimeMillis() + 120_000
        while (Launcher.instance.imeInitializationState == Launcher.ImeInitializationState.INITIALIZING &&
            System.currentTimeMillis() < deadline
        ) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    // Panels
    /** Taps the shown view of the input view whose text or description is [label]. */
    fun tapLabel(label: String) = tapView(labelled(inputView, label) ?: error("nothing labelled $label on screen"))

    /** Taps [view], shown inside the input view, at its centre. */
    fun tapView(view: View) {
        val origin = offsetIn(view, inputView)
        val x = origin.first + view.width / 2f
        val y = origin.second + view.height / 2f
        val downTime = SystemClock.uptimeMillis()
        val down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0)
        inputView.dispatchTouchEvent(down)
        val up = MotionEvent.obtain(downTime, downTime + 40, MotionEvent.ACTION_UP, x, y, 0)
        inputView.dispatchTouchEvent(up)
        down.recycle()
        up.recycle()
        idle()
    }

    private fun labelled(view: View, label: String): View? {
        if (!view.isShown || view.width == 0) return null
        val origin = offsetIn(view, inputView)
        if (origin.first + view.width <= 0 || origin.first >= inputView.width) return null
        val text = (view as? android.widget.TextView)?.text?.toString()
        if (text == label || view.contentDescription?.toString() == label) return view
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) labelled(view.getChildAt(i), label)?.let { return it }
        return null
    }

    // Handwriting
    val handwriting: HandwritingContainer
        get() = KeyboardManager.instance.currentContainer as HandwritingContainer

    /** Picks the handwriting keyboard as a user does: the menu, its keyboard switch entry, then handwriting. */
    fun switchToHandwriting() {
        tapLabel("菜单")
        tapLabel("切换键盘")
        tapLabel("手写")
    }

    /**
     * Draws [strokes] on the pad, each a finger's path through its corners, given in a unit square
     * in the pad's middle (y down); then waits for the recognizers' candidates.
     */
    fun draw(vararg strokes: List<Pair<Float, Float>>) {
        val pad = handwriting.padRect
        val side = minOf(pad.width(), pad.height()) * 0.8f
        val left = pad.centerX() - side / 2f
        val top = pad.centerY() - side / 2f
        for (stroke in strokes) {
            val corners = stroke.map { (x, y) -> left + x * side to top + y * side }
            val path = corners.zipWithNext().flatMap { (from, to) ->
                (0 until 10).map { step ->
                    from.first + (to.first - from.first) * step / 10f to from.second + (to.second - from.second) * step / 10f
                }
            } + corners.last()
            val downTime = SystemClock.uptimeMillis()
            path.forEachIndexed { index, (x, y) ->
                val action = when (index) {
                    0 -> MotionEvent.ACTION_DOWN
                    path.lastIndex -> MotionEvent.ACTION_UP
                    else -> MotionEvent.ACTION_MOVE
                }
                touch(handwriting, downTime, downTime + index * 10L, action, x, y)
            }
        }
        val deadline = System.currentTimeMillis() + 20_000
        val bar = inputView.mSkbCandidatesBarView
        while ((bar.snapshot?.source != CandidateUiSource.HANDWRITING || candidates.isEmpty()) &&
            System.currentTimeMillis() < deadline
        ) {
            idle()
            Thread.sleep(20)
        }
    }

    /** Taps a key of the handwriting keyboard. */
    fun tapHandwritingKey(key: SoftKey) {
        val downTime = SystemClock.uptimeMillis()
        val x = key.drawRect.exactCenterX()
        val y = key.drawRect.exactCenterY()
        touch(handwriting, downTime, downTime, MotionEvent.ACTION_DOWN, x, y)
        touch(handwriting, downTime, downTime + 40, MotionEvent.ACTION_UP, x, y)
        idle()
    }

    private fun touch(view: View, downTime: Long, eventTime: Long, action: Int, x: Float, y: Float) {
        val origin = offsetIn(view, inputView)
        val event = MotionEvent.obtain(downTime, eventTime, action, x + origin.first, y + origin.second, 0)
        inputView.dispatchTouchEvent(event)
        event.recycle()
    }
    /** Runs the main looper (in real time, for network and microphone threads) until [condition] holds. */
    fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    // Held keys, slides and panel views

    /**
     * Puts a finger on [key], holds it [holdMs], slides it by ([dx], [dy]) in a few moves and
     * lifts it.
     */
    fun drag(key: SoftKey, dx: Float, dy: Float = 0f, holdMs: Long = 0) {
        val origin = offsetIn(keyboard, inputView)
        val x = key.drawRect.exactCenterX() + origin.first
        val y = key.drawRect.exactCenterY() + origin.second
        val downTime = SystemClock.uptimeMillis()
        touch(downTime, MotionEvent.ACTION_DOWN, x, y)
        if (holdMs > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs))
        for (step in 1..5) touch(downTime, MotionEvent.ACTION_MOVE, x + dx * step / 5, y + dy * step / 5)
        touch(downTime, MotionEvent.ACTION_UP, x + dx, y + dy)
        idle()
    }

    /** Puts a finger on the shown view labelled [label], slides it [dy] down (up when negative) in a few moves and lifts it. */
    fun dragLabel(label: String, dy: Float) {
        val view = labelled(inputView, label) ?: error("nothing labelled $label on screen")
        val origin = offsetIn(view, inputView)
        val x = origin.first + view.width / 2f
        val y = origin.second + view.height / 2f
        val downTime = SystemClock.uptimeMillis()
        touch(downTime, MotionEvent.ACTION_DOWN, x, y)
        for (step in 1..5) touch(downTime, MotionEvent.ACTION_MOVE, x, y + dy * step / 5)
        touch(downTime, MotionEvent.ACTION_UP, x, y + dy)
        idle()
    }

    private fun touch(downTime: Long, action: Int, x: Float, y: Float) {
        val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)
        inputView.dispatchTouchEvent(event)
        event.recycle()
    }

    /** Runs the main looper for [ms] of its clock (delayed work such as a long press comes due). */
    fun idleFor(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** The editor's selection moves to [start]..[end], and the service hears of it as Android tells it. */
    fun select(start: Int, end: Int) {
        editText.setSelection(start, end)
        idle()
    }

    /** A finger put down on the key [code]; it stays down until [Finger.lift]. */
    fun fingerOn(code: Int): Finger = key(code).drawRect.let { Finger(it.exactCenterX(), it.exactCenterY()) }

    /** A finger on the keyboard, at points of the keyboard container where it went down. */
    inner class Finger(var x: Float, var y: Float) {
        private val origin = offsetIn(keyboard, inputView)
        private val downTime = SystemClock.uptimeMillis()

        init {
            send(MotionEvent.ACTION_DOWN)
        }

        fun moveTo(x: Float, y: Float) {
            this.x = x
            this.y = y
            send(MotionEvent.ACTION_MOVE)
        }

        /** Lifts the finger where it is. */
        fun lift() = send(MotionEvent.ACTION_UP)

        private fun send(action: Int) {
            val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x + origin.first, y + origin.second, 0)
            inputView.dispatchTouchEvent(event)
            event.recycle()
        }
    }

    /**
     * Holds the space key until the microphone ([WavMicrophone]) has played the speech, the ASR
     * stand-in hearing [heard] (asr-text.txt beside the trust store); the finger stays down.
     */
    fun holdSpaceAndSpeak(heard: String): Finger {
        File(File(System.getProperty("javax.net.ssl.trustStore")).absoluteFile.parentFile, "asr-text.txt").writeText(heard)
        WavMicrophone.install()
        val finger = fingerOn(android.view.KeyEvent.KEYCODE_SPACE)
        idleFor(SpaceVoiceKeyPolicy.LONG_PRESS_DELAY_MS)
        idleUntil { service.voiceInput.state == VoiceInputState.RECORDING && WavMicrophone.played }
        return finger
    }

    /** A recording by a long press on space, ended by lifting the finger. */
    fun speak(heard: String) {
        holdSpaceAndSpeak(heard).lift()
        idleUntil { service.voiceInput.state == VoiceInputState.HIDDEN }
        idle()
    }

    /** The texts of the shown TextViews in [view], in screen order. */
    fun textsOf(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is android.widget.TextView -> listOf(view.text.toString())
        view is android.view.ViewGroup -> (0 until view.childCount).flatMap { textsOf(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Swipes a finger across [view] from its centre by [dx]. */
    fun swipe(view: View, dx: Float) {
        val origin = offsetIn(view, inputView)
        val x = origin.first + view.width / 2f
        val y = origin.second + view.height / 2f
        val downTime = SystemClock.uptimeMillis()
        touch(downTime, MotionEvent.ACTION_DOWN, x, y)
        for (step in 1..5) touch(downTime, MotionEvent.ACTION_MOVE, x + dx * step / 5, y)
        touch(downTime, MotionEvent.ACTION_UP, x + dx, y)
        idle()
    }
}
