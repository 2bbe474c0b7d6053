package com.valmetia.imemodule.callback

import com.valmetia.imemodule.entity.keyboard.SoftKey
import com.valmetia.imemodule.prefs.behavior.PopupMenuMode

/**
 * 响应按键事件
 */
interface IResponseKeyEvent {
    /**
     * 按下按键
     * @param sKey 按键信息
     */
    fun responseKeyEvent(sKey: SoftKey)

    /**
     * 长按按键
     * @param result 长按信息
     */
    fun responseLongKeyEvent(result: Pair<PopupMenuMode, String?>)
}
