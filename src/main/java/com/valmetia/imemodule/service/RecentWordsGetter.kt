/*
 * Zero-argument function object bound to a VoiceDictionaryStore that calls its recentWords() on
 * every invocation, so the store is read at each call instead of once at creation.
 */
package com.valmetia.imemodule.service

import com.valmetia.imemodule.voice.dictionary.VoiceDictionaryStore

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class RecentWordsGetter(
    receiver: VoiceDictionaryStore
) : FunctionReferenceImpl(
    /* arity = */ 0,
    /* receiver = */ receiver,
    /* owner = */ VoiceDictionaryStore::class.java,
    /* name = */ "recentWords",
    /* signature = */ "recentWords()Ljava/util/List;",
    /* flags = */ 0
), Function0<Any?> {
    override fun invoke(): List<String> = (receiver as VoiceDictionaryStore).recentWords()
}
