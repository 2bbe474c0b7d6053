/*
 * Runs at most one background refresh of the merchant dictionary cache per signed-in phone, on an
 * IO scope whose supervisor keeps one failed refresh from cancelling later ones. schedule skips if
 * a live job already serves the same phone, otherwise cancels the old job and launches a new one,
 * and clear cancels the job and then wipes the cache. The job, phone and generation fields are
 * guarded by lock, and the generation counter lets a finishing job tell whether a newer call has
 * replaced it.
 */
package com.valmetia.imemodule.voice.dictionary

import android.content.Context
import android.util.Log
import com.valmetia.imemodule.auth.AuthSessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object MerchantVoiceDictionarySync {
    private const val TAG = "MerchantVoiceDict"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()
    private var activeJob: Job? = null
    private var activePhone: String? = null
    private var generation = 0L

    fun schedule(context: Context, force: Boolean = false) {
        val appContext = context.applicationContext
        val authSessionStore = AuthSessionStore(appContext)
        // Without a saved session there is nothing to refresh, so it returns before touching
        // shared state.
        val session = authSessionStore.load() ?: return
        synchronized(lock) {
            if (activePhone == session.phone && activeJob?.isActive == true) {
                return
            }
            activeJob?.cancel()
            activePhone = session.phone
            generation += 1
            // Captured for the finally block: if schedule sets the counter to 3 and a later clear
            // bumps it to 4, the old job leaves the fields alone.
            val scheduledGeneration = generation
            activeJob = scope.launch {
                try {
                    MerchantVoiceDictionaryRepository(
                        { "https://voice.merchant.example" },
                        authSessionStore::load,
                        MerchantVoiceDictionaryCacheStore(appContext),
                    ).refreshIfNeeded(force = force)
                } catch (error: Throwable) {
                    // Any failure is logged and swallowed, so the finally block still runs.
                    Log.w(TAG, "Merchant dictionary refresh failed", error)
                } finally {
                    // Only reset state if no newer schedule or clear happened meanwhile.
                    synchronized(lock) {
                        if (generation == scheduledGeneration) {
                            activeJob = null
                            activePhone = null
                        }
                    }
                }
            }
        }
    }

    fun clear(context: Context) {
        synchronized(lock) {
            generation += 1
            activeJob?.cancel()
            activeJob = null
            activePhone = null
        }
        // The cache wipe runs outside the lock, after the job fields are reset.
        MerchantVoiceDictionaryCacheStore(context.applicationContext).clear()
    }
}
