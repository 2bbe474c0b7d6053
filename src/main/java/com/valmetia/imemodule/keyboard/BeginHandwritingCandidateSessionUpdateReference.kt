/*
 * Wraps a bound InputView so its applyDecodeUpdate can be passed wherever a one-argument
 * DecodeUpdate callback is expected.
 */
package com.valmetia.imemodule.keyboard

import com.valmetia.imemodule.service.DecodeUpdate
import kotlin.jvm.internal.FunctionReferenceImpl

internal class BeginHandwritingCandidateSessionUpdateReference(boundReceiver: Any) :
    FunctionReferenceImpl(1, boundReceiver, InputView::class.java, "applyDecodeUpdate", "applyDecodeUpdate(Lcom/valmetia/imemodule/service/DecodeUpdate;)V", 0),
    (DecodeUpdate) -> Any? {
    /**
     * The receiver must be an InputView, otherwise the cast throws ClassCastException.
     */
    override fun invoke(update: DecodeUpdate) {
        (receiver as InputView).applyDecodeUpdate(update)
    }
}
