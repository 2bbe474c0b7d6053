/*
 * Stands in for the program's outside services (voice, OCR gateway, keyboard catalog, knowledge,
 * merchant dictionary, image CDN, updates, usage metrics, ...), which can't be had here, as one
 * local https server. The program keeps the addresses its code names: a setting of the run
 * (-Dhttps.proxyHost/-Dhttps.proxyPort) sends every https connection through this server, which
 * answers the CONNECT and then serves TLS itself with a certificate made at start for every host
 * name in SERVICE_HOSTS. The certificate's root goes into a trust store file that the run names
 * in -Djavax.net.ssl.trustStore. The stand-ins behind it are registered in StandIns.kt.
 */
package com.valmetia.stubs.server

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import kotlin.system.exitProcess
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/** Host names the program's code and BuildConfig name; the server's certificate covers each. */
val SERVICE_HOSTS = listOf(
    "voice.vendor.example", "voice.example", "voice.merchant.example", "dify-main.internal.example",
    "keyboard.example", "keyboard.vendor.example", "keyboard-staging.example", "knowledge.example",
    "ocr-gateway.example", "images.example", "updates.example", "usage-metrics.example",
    // The QA hosts that debug builds pin to a fixed address; through the proxy they come here too.
    "qa.ime-service.example", "qa.voice-proxy.example", "qa-host.example", "qa.merchant.example",
    "test-gateway.example", "test-server.example",
)

/** The password of the trust store the server writes; the run passes it as javax.net.ssl.trustStorePassword. */
const val TRUST_STORE_PASSWORD = "stub-server"

object StubServer {
    /**
     * Makes the certificate, writes its root to [trustStore] (PKCS12) and serves every stand-in on
     * 127.0.0.1:[port] until the process ends.
     */
    fun start(port: Int, trustStore: File): MockWebServer {
        val root = HeldCertificate.Builder()
            .certificateAuthority(0)
            .commonName("stubs-server root")
            .build()
        val leaf = HeldCertificate.Builder()
            .commonName("stubs-server")
            .apply { SERVICE_HOSTS.forEach { addSubjectAlternativeName(it) } }
            .signedBy(root)
            .build()
        trustStore.absoluteFile.parentFile.mkdirs()
        val store = KeyStore.getInstance("PKCS12")
        store.load(null, null)
        store.setCertificateEntry("stubs-server-root", root.certificate)
        trustStore.outputStream().use { store.store(it, TRUST_STORE_PASSWORD.toCharArray()) }

        val router = StubRouter()
        registerStandIns(router, SmGateway(), trustStore.absoluteFile.parentFile)
        val server = MockWebServer()
        server.dispatcher = router
        server.useHttps(
            HandshakeCertificates.Builder().heldCertificate(leaf, root.certificate).build().sslSocketFactory(),
            tunnelProxy = true,
        )
        server.start(InetAddress.getByName("127.0.0.1"), port)
        println("[stubs-server] listening on 127.0.0.1:$port, trust store ${trustStore.absolutePath}")
        return server
    }
}

/** The third argument StubServerProcess passes: exit when standard input closes. */
internal const val EXIT_AT_END_OF_INPUT = "--exit-at-end-of-input"

/** `StubServerKt PORT TRUST_STORE_FILE [--exit-at-end-of-input]`; serves until killed. */
fun main(args: Array<String>) {
    require(args.size in 2..3) { "usage: StubServerKt PORT TRUST_STORE_FILE [$EXIT_AT_END_OF_INPUT]" }
    StubServer.start(args[0].toInt(), File(args[1]))
    if (args.getOrNull(2) == EXIT_AT_END_OF_INPUT) {
        while (System.`in`.read() >= 0) Unit
        exitProcess(0)
    }
}
