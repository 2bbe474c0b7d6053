/*
 * Zero-argument function object bound to a VoiceCorrectionPairStore; each invocation calls the
 * store's entries() and returns the list of correction pairs, so the lookup can be passed around
 * as a plain function.
 */
package com.valmetia.imemodule.service

import com.valmetia.imemodule.voice.dictionary.VoiceCorrectionPairStore
import com.valmetia.imemodule.voice.learning.VoiceCorrectionPair

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class VoiceCorrectionEntriesGetter(
    receiver: VoiceCorrectionPairStore
) : FunctionReferenceImpl(
    /* arity = */ 0,
    /* receiver = */ receiver,
    /* owner = */ VoiceCorrectionPairStore::class.java,
    /* name = */ "entries",
    /* signature = */ "entries()Ljava/util/List;",
    /* flags = */ 0
), Function0<Any?> {
    override fun invoke(): List<VoiceCorrectionPair> = (receiver as VoiceCorrectionPairStore).entries()
}
