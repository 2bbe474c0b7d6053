/*
 * Wraps applyDecodeUpdate of a captured InputView as a one-parameter function taking a
 * DecodeUpdate.
 */
package com.valmetia.imemodule.keyboard

import com.valmetia.imemodule.service.DecodeUpdate
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ProcessInputThirdUpdateReference(boundReceiver: Any) :
    FunctionReferenceImpl(1, boundReceiver, InputView::class.java, "applyDecodeUpdate", "applyDecodeUpdate(Lcom/valmetia/imemodule/service/DecodeUpdate;)V", 0),
    (DecodeUpdate) -> Any? {
    /**
     * The result is Unit, compatible with the Any? return declared by the function type.
     */
    override fun invoke(update: DecodeUpdate) {
        (receiver as InputView).applyDecodeUpdate(update)
    }
}
