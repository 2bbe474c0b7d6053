/*
 * Part of the stand-in server (see StubServer.kt): starts it in a JVM of its own beside the
 * program's, and waits until it listens. The server ends with the program's JVM (it exits when
 * its input closes).
 */
package com.valmetia.stubs.server

import java.io.File
import java.net.Socket
import java.util.concurrent.TimeUnit

object StubServerProcess {
    private const val START_TIMEOUT_SECONDS = 60L
    private val PROBE = "CONNECT stubs-server:443 HTTP/1.1\r\n\r\n".encodeToByteArray()

    /** [classPath] holds the server's classes and libraries; its log goes beside [trustStore]. */
    fun launch(port: Int, trustStore: File, classPath: String): Process {
        val log = File(trustStore.absoluteFile.parentFile, "server.log")
        log.parentFile.mkdirs()
        val process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path,
            "-cp", classPath,
            "com.valmetia.stubs.server.StubServerKt",
            port.toString(), trustStore.path, EXIT_AT_END_OF_INPUT,
        ).redirectErrorStream(true).redirectOutput(log).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(START_TIMEOUT_SECONDS)
        // It writes the trust store before it listens, so a connection means both are ready. The
        // probe says CONNECT, as every client of this server does, and leaves.
        while (runCatching { Socket("127.0.0.1", port).use { it.getOutputStream().write(PROBE) } }.isFailure) {
            check(process.isAlive) { "stubs-server exited with ${process.exitValue()}, see $log" }
            check(System.nanoTime() < deadline) { "stubs-server did not start, see $log" }
            Thread.sleep(100)
        }
        return process
    }
}
