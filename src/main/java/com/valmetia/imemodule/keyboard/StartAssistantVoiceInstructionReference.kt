/*
 * Function object with arity 0 that wraps startAssistantVoiceInstruction on a bound InputView.
 */
package com.valmetia.imemodule.keyboard

import kotlin.jvm.internal.FunctionReferenceImpl

internal class StartAssistantVoiceInstructionReference(boundReceiver: Any) :
    FunctionReferenceImpl(0, boundReceiver, InputView::class.java, "startAssistantVoiceInstruction", "startAssistantVoiceInstruction()V", 0),
    () -> Any? {
    /**
     * Each call casts the receiver, so it must be an InputView.
     */
    override fun invoke(): Unit {
        (receiver as InputView).startAssistantVoiceInstruction()
    }
}
