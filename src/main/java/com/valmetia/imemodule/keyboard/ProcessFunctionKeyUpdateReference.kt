/*
 * Bound reference object that holds an InputView as receiver and routes every DecodeUpdate passed
 * to invoke into its applyDecodeUpdate.
 */
package com.valmetia.imemodule.keyboard

import com.valmetia.imemodule.service.DecodeUpdate
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The constructor accepts Any, yet invoke casts to InputView, so callers must pass an InputView.
 */
internal class ProcessFunctionKeyUpdateReference(boundReceiver: Any) :
    FunctionReferenceImpl(1, boundReceiver, InputView::class.java, "applyDecodeUpdate", "applyDecodeUpdate(Lcom/valmetia/imemodule/service/DecodeUpdate;)V", 0),
    (DecodeUpdate) -> Any? {
    override fun invoke(update: DecodeUpdate) {
        (receiver as InputView).applyDecodeUpdate(update)
    }
}
