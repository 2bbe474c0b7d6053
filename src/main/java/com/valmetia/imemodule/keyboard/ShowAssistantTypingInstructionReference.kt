/*
 * Lets showAssistantTypingInstruction, whose signature takes a String and a Boolean, be used
 * through AdaptedFunctionReference as a no-argument function on a bound InputView.
 */
package com.valmetia.imemodule.keyboard

import kotlin.jvm.internal.AdaptedFunctionReference

// Adapted reference: calls showAssistantTypingInstruction with all default arguments.
internal class ShowAssistantTypingInstructionReference(boundReceiver: Any) :
    AdaptedFunctionReference(0, boundReceiver, InputView::class.java, "showAssistantTypingInstruction", "showAssistantTypingInstruction(Ljava/lang/String;Z)V", 0),
    () -> Any? {
    /**
     * The call returns Unit; a receiver that is not an InputView fails the cast.
     */
    override fun invoke(): Unit {
        (receiver as InputView).showAssistantTypingInstruction()
    }
}
