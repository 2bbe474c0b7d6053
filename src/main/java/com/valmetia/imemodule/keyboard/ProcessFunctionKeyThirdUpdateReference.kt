/*
 * Function object bound to an InputView; invoking it with a DecodeUpdate calls that view's
 * applyDecodeUpdate and returns Unit.
 */
package com.valmetia.imemodule.keyboard

import com.valmetia.imemodule.service.DecodeUpdate
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ProcessFunctionKeyThirdUpdateReference(boundReceiver: Any) :
    FunctionReferenceImpl(1, boundReceiver, InputView::class.java, "applyDecodeUpdate", "applyDecodeUpdate(Lcom/valmetia/imemodule/service/DecodeUpdate;)V", 0),
    (DecodeUpdate) -> Any? {
    /**
     * Any receiver type other than InputView fails this cast.
     */
    override fun invoke(update: DecodeUpdate) {
        (receiver as InputView).applyDecodeUpdate(update)
    }
}
