/*
 * No-argument function object that calls requestAssistantWorkflow on the InputView it was created
 * with.
 */
package com.valmetia.imemodule.keyboard

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RequestAssistantWorkflowReference(boundReceiver: Any) :
    FunctionReferenceImpl(0, boundReceiver, InputView::class.java, "requestAssistantWorkflow", "requestAssistantWorkflow()V", 0),
    () -> Any? {
    /**
     * Throws ClassCastException for a receiver that is not an InputView.
     */
    override fun invoke(): Unit {
        (receiver as InputView).requestAssistantWorkflow()
    }
}
