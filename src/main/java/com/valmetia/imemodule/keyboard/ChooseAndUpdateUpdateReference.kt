/*
 * Callable object that forwards each DecodeUpdate it receives to applyDecodeUpdate on the
 * InputView bound at construction.
 */
package com.valmetia.imemodule.keyboard

import com.valmetia.imemodule.service.DecodeUpdate
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ChooseAndUpdateUpdateReference(boundReceiver: Any) :
    FunctionReferenceImpl(1, boundReceiver, InputView::class.java, "applyDecodeUpdate", "applyDecodeUpdate(Lcom/valmetia/imemodule/service/DecodeUpdate;)V", 0),
    (DecodeUpdate) -> Any? {
    /**
     * Returns Unit, which fits the declared Any? result; a receiver of another type fails the
     * cast.
     */
    override fun invoke(update: DecodeUpdate) {
        (receiver as InputView).applyDecodeUpdate(update)
    }
}
