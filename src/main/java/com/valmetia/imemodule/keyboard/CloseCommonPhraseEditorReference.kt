/*
 * Zero-argument callable that calls closeCommonPhraseEditor on the InputView it was bound to.
 */
package com.valmetia.imemodule.keyboard

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CloseCommonPhraseEditorReference(boundReceiver: Any) :
    FunctionReferenceImpl(0, boundReceiver, InputView::class.java, "closeCommonPhraseEditor", "closeCommonPhraseEditor()V", 0),
    () -> Any? {
    /**
     * Throws ClassCastException if the bound receiver is not an InputView.
     */
    override fun invoke(): Unit {
        (receiver as InputView).closeCommonPhraseEditor()
    }
}
