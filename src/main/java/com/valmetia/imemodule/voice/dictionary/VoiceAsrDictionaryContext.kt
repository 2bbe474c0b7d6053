/*
 * Builds recognition session options from current state: a merchant boosting table name resolved
 * from the signed-in phone and its cached merchant data, plus hotwords chosen from the user's
 * recent personal words and the built-in list. Each call reloads the session and the stores, so
 * results follow sign-in changes.
 */
package com.valmetia.imemodule.voice.dictionary

import android.content.Context
import com.valmetia.imemodule.auth.AuthSessionStore
import com.valmetia.imemodule.voice.protocol.DoubaoAsrSessionOptions

class VoiceAsrDictionaryContext(
    context: Context,
    private val authSessionStore: AuthSessionStore = AuthSessionStore(context),
) {
    private val personalDictionaryStore = VoiceDictionaryStore(context)
    private val merchantCacheStore = MerchantVoiceDictionaryCacheStore(context)

    fun sessionOptions(): DoubaoAsrSessionOptions {
        // With no session the phone is null, so no merchant cache is loaded and the resolver gets
        // null for both arguments.
        val phone = authSessionStore.load()?.phone
        return DoubaoAsrSessionOptions(
            boostingTableName = MerchantVoiceDictionaryResolver.resolveBoostingTableName(
                phone = phone,
                cache = phone?.let(merchantCacheStore::load),
            ),
            hotwords = VoiceHotwordSelector.select(
                recentUserWords = personalDictionaryStore.recentWords(),
                builtInWords = BuiltInVoiceDictionary.words,
            ),
        )
    }
}
