/*
 * Part of the stand-in server (see StubServer.kt): surefire's JUnit listener, which starts the
 * server beside the tests before the first one runs, where the run's settings (https.proxyPort,
 * javax.net.ssl.trustStore) point the program. The server gets its own JVM: Robolectric puts
 * Conscrypt first among the test JVM's security providers, which the JDK's own TLS server cannot
 * run under.
 */
package com.valmetia.stubs.server

import java.io.File
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

class StubServerRunListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        StubServerProcess.launch(
            System.getProperty("https.proxyPort").toInt(),
            File(System.getProperty("javax.net.ssl.trustStore")),
            System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path"),
        )
    }
}
