package com.valmetia.imemodule.keyboard

import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.valmetia.imemodule.manager.InputModeSwitcher

/**
 * 长按空格说话：按住空格 [SpaceVoiceKeyPolicy.LONG_PRESS_DELAY_MS] 后打开录音面板并开始录音；
 * 之后这根手指的移动由 [SpaceVoiceGesturePolicy] 判定，松开时：上滑到左半边取消，到右半边（编辑框支持时）
 * 上屏并发送，否则上屏。
 */
internal class SpaceVoiceGestureTracker(private val inputView: InputView) {
    private val handler = Handler(Looper.getMainLooper())
    private val longPress = Runnable { begin() }
    private var downY = 0f
    private var state: SpaceVoiceGesturePolicy.State? = null

    /** True when [event] belongs to a voice gesture, which the keyboard then does not see. */
    fun onTouchEvent(event: MotionEvent): Boolean {
        val current = state
        if (current == null) {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> if (isOnVoiceSpaceKey(event)) {
                    downY = event.y
                    handler.postDelayed(longPress, SpaceVoiceKeyPolicy.LONG_PRESS_DELAY_MS)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN ->
                    handler.removeCallbacks(longPress)
            }
            return false
        }
        val updated = SpaceVoiceGesturePolicy.update(
            current, downY - event.y, event.x, inputView.width.toFloat(), REVEAL_DISTANCE_DP * inputView.resources.displayMetrics.density
        )
        state = updated
        val voice = inputView.service.voiceInput
        when (event.actionMasked) {
            MotionEvent.ACTION_UP -> {
                state = null
                when (updated.selectedAction) {
                    SpaceVoiceGesturePolicy.Action.CANCEL -> voice.cancel()
                    SpaceVoiceGesturePolicy.Action.SEND -> voice.finishAndCommit(sendImmediately = true)
                    SpaceVoiceGesturePolicy.Action.NONE -> voice.finishAndCommit(sendImmediately = false)
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                state = null
                voice.cancel()
            }
        }
        return true
    }

    private fun begin() {
        // A slide on space that moves the cursor (空格键滑动移动光标) starts no voice input.
        if (inputView.inputContainer?.isSlidingCursor == true) return
        val voice = inputView.service.voiceInput
        state = SpaceVoiceGesturePolicy.listening(voice.isImmediateSendSupported)
        voice.openAndStart()
    }

    private fun isOnVoiceSpaceKey(event: MotionEvent): Boolean {
        val container = inputView.inputContainer ?: return false
        val keyboard = container.softKeyboard ?: return false
        var x = event.x
        var y = event.y
        var view: View = container
        while (view !== inputView) {
            x -= view.left - view.scrollX
            y -= view.top - view.scrollY
            view = view.parent as? View ?: return false
        }
        val key = keyboard.mapToKey(x.toInt(), y.toInt()) ?: return false
        return SpaceVoiceKeyPolicy.isEnabled(
            isQwerty = keyboard.layout == InputModeSwitcher.MASK_SKB_LAYOUT_QWERTY_PINYIN,
            isChineseT9 = InputModeSwitcher.isChinese && keyboard.layout == InputModeSwitcher.MASK_SKB_LAYOUT_T9_PINYIN,
            isHandwriting = keyboard.layout == InputModeSwitcher.MASK_SKB_LAYOUT_HANDWRITING,
            keyCode = key.code,
        ) && inputView.service.voiceInput.isSpaceLongPressEnabled
    }

    companion object {
        /** How far up the finger slides before the menu takes a side (cancel or send). */
        private const val REVEAL_DISTANCE_DP = 48f
    }
}
