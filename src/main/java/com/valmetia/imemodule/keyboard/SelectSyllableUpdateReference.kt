/*
 * Callable wrapper binding an InputView so its applyDecodeUpdate can be supplied as a one-argument
 * DecodeUpdate handler.
 */
package com.valmetia.imemodule.keyboard

import com.valmetia.imemodule.service.DecodeUpdate
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 in the base constructor matches the single DecodeUpdate parameter of invoke.
 */
internal class SelectSyllableUpdateReference(boundReceiver: Any) :
    FunctionReferenceImpl(1, boundReceiver, InputView::class.java, "applyDecodeUpdate", "applyDecodeUpdate(Lcom/valmetia/imemodule/service/DecodeUpdate;)V", 0),
    (DecodeUpdate) -> Any? {
    override fun invoke(update: DecodeUpdate) {
        (receiver as InputView).applyDecodeUpdate(update)
    }
}
