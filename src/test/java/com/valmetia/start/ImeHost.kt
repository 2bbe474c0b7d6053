package com.valmetia.start

import android.app.Activity
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputBinding
import android.view.inputmethod.InputMethod
import android.widget.EditText
import com.valmetia.imemodule.application.Launcher
import com.valmetia.imemodule.entity.keyboard.SoftKey
import com.valmetia.imemodule.keyboard.InputView
import com.valmetia.imemodule.keyboard.container.InputBaseContainer
import com.valmetia.imemodule.service.DecodingInfo
import com.valmetia.imemodule.service.ImeService
import com.valmetia.inputmethod.RimeEngine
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

    /** Runs the main looper until the engine has answered every command sent to it. */
    fun idle() {
        val deadline = System.currentTimeMillis() + 20_000
        val looper = shadowOf(Looper.getMainLooper())
        do {
            looper.idleFor(Duration.ofMillis(20))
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

    fun tapKey(code: Int) = tapKey(keyboard.softKeyboard!!.findKey(code)!!)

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
        val origin = offsetIn(item, inputView)
        val x = origin.first + item.width / 2f
        val y = origin.second + item.height / 2f
        val downTime = SystemClock.uptimeMillis()
        val down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0)
        inputView.dispatchTouchEvent(down)
        val up = MotionEvent.obtain(downTime, downTime + 40, MotionEvent.ACTION_UP, x, y, 0)
        inputView.dispatchTouchEvent(up)
        idle()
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
     * Stops the engine when the host is done, as the end of the process does on a device: librime
     * must not still be running when the JVM exits.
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

    /** Taps [view], shown inside the input view, at its centre (#11). */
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

    /** Runs the main looper until [condition] holds: answers from the network come on other threads (#11). */
    fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
        idle()
    }
}
