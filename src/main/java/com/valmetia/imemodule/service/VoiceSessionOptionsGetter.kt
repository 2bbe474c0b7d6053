/*
 * Zero-argument function object bound to a VoiceAsrDictionaryContext; each invocation calls its
 * sessionOptions(), so the recognition session options are fetched from the context at each call
 * rather than once when this object is created.
 */
package com.valmetia.imemodule.service

import com.valmetia.imemodule.voice.dictionary.VoiceAsrDictionaryContext
import com.valmetia.imemodule.voice.protocol.DoubaoAsrSessionOptions

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class VoiceSessionOptionsGetter(
    receiver: VoiceAsrDictionaryContext
) : FunctionReferenceImpl(
    /* arity = */ 0,
    /* receiver = */ receiver,
    /* owner = */ VoiceAsrDictionaryContext::class.java,
    /* name = */ "sessionOptions",
    /* signature = */ "sessionOptions()Lcom/valmetia/imemodule/voice/protocol/DoubaoAsrSessionOptions;",
    /* flags = */ 0
), Function0<Any?> {
    override fun invoke(): DoubaoAsrSessionOptions = (receiver as VoiceAsrDictionaryContext).sessionOptions()
}
