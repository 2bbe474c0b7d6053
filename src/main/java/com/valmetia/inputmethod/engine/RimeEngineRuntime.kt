/*
 * Lazily creates one shared RimeEngineDispatcher with a RimeEngineBackend and a delivery executor
 * that posts each runnable to a main-looper Handler.
 */
package com.valmetia.inputmethod.engine

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

internal object RimeEngineRuntime {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    internal val dispatcher: RimeEngineDispatcher by lazy {
        RimeEngineDispatcher(
            backend = RimeEngineBackend(),
            worker = Executors.newSingleThreadScheduledExecutor { runnable ->
                Thread(runnable, "rime-engine").apply { priority = Thread.NORM_PRIORITY }
            },
            deliveryExecutor = Executor { runnable -> mainHandler.post(runnable) },
        )
    }
}
