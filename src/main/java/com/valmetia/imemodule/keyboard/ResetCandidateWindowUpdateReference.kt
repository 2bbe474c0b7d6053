/*
 * Forwards a DecodeUpdate to applyDecodeUpdate on a bound InputView, letting that method serve as
 * a (DecodeUpdate) -> Any? callback.
 */
package com.valmetia.imemodule.keyboard

import com.valmetia.imemodule.service.DecodeUpdate
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The name and signature strings passed to the base describe the target method.
 */
internal class ResetCandidateWindowUpdateReference(boundReceiver: Any) :
    FunctionReferenceImpl(1, boundReceiver, InputView::class.java, "applyDecodeUpdate", "applyDecodeUpdate(Lcom/valmetia/imemodule/service/DecodeUpdate;)V", 0),
    (DecodeUpdate) -> Any? {
    override fun invoke(update: DecodeUpdate) {
        (receiver as InputView).applyDecodeUpdate(update)
    }
}
