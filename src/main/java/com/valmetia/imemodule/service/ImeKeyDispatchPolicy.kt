/*
 * Chooses which view handles an IME key event from four readiness flags.
 */
package com.valmetia.imemodule.service

/** 按“软键盘优先，其次实体候选键盘，最后系统”的顺序分发 IME 按键。 */
object ImeKeyDispatchPolicy {
    enum class Target { SOFT_INPUT_VIEW, HARDWARE_CANDIDATE_VIEW, SYSTEM }
    /**
     * The first matching case wins, so a ready soft keyboard is chosen even when a hardware
     * keyboard is also present.
     */
    fun resolve(isSoftKeyboard: Boolean, isInputViewReady: Boolean, isHardwareKeyboard: Boolean, isCandidateViewReady: Boolean): Target = when {
        isSoftKeyboard && isInputViewReady -> Target.SOFT_INPUT_VIEW
        isHardwareKeyboard && isCandidateViewReady -> Target.HARDWARE_CANDIDATE_VIEW
        else -> Target.SYSTEM
    }
}
