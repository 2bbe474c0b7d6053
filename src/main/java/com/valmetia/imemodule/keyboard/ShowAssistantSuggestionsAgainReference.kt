/*
 * Zero-argument callable that runs showAssistantSuggestionsAgain on the InputView bound when it
 * was built.
 */
package com.valmetia.imemodule.keyboard

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ShowAssistantSuggestionsAgainReference(boundReceiver: Any) :
    FunctionReferenceImpl(0, boundReceiver, InputView::class.java, "showAssistantSuggestionsAgain", "showAssistantSuggestionsAgain()V", 0),
    () -> Any? {
    /**
     * The receiver must be an InputView or the cast fails.
     */
    override fun invoke(): Unit {
        (receiver as InputView).showAssistantSuggestionsAgain()
    }
}
