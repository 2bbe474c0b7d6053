package com.valmetia.imemodule.utils.thread

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ThreadPoolUtils {
    /** One background thread shared by the app's start-up and engine work, so tasks run in order. */
    private val singletonExecutor: ExecutorService = newSingletonExecutor("ValmetiaSingleton")

    fun executeSingleton(task: () -> Unit) {
        singletonExecutor.execute(task)
    }

    /** A new executor with one daemon thread named [name]. */
    fun newSingletonExecutor(name: String): ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, name).apply { isDaemon = true }
    }
}
