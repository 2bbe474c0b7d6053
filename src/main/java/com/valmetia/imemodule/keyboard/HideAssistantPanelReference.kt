/*
 * Turns a bound InputView's hideAssistantPanel into a no-argument function object, with arity 0
 * given to the base class.
 */
package com.valmetia.imemodule.keyboard

import kotlin.jvm.internal.FunctionReferenceImpl

internal class HideAssistantPanelReference(boundReceiver: Any) :
    FunctionReferenceImpl(0, boundReceiver, InputView::class.java, "hideAssistantPanel", "hideAssistantPanel()V", 0),
    () -> Any? {
    override fun invoke(): Unit {
        (receiver as InputView).hideAssistantPanel()
    }
}
