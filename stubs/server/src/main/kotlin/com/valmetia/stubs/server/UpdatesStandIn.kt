/*
 * Stands in for the release server that update/AppUpdateRepository reads
 * (https://updates.example/android-release.json) and the package it downloads. The tester sets the
 * release in DIR/updates/release.properties (DIR is the server's folder, beside its trust store):
 * versionCode, versionName, notes, and tampered=true to serve altered bytes under the genuine
 * hash. Without that file the manifest names no release. The package is made here for that
 * version: a manifest-only APK of the program's package linked by Debian's aapt and signed with
 * Debian's apksigner (APK signature schemes v2 and v3) by a key this server makes, kept in
 * updates/signing.p12; the installed program carries it only where the tester signs it so.
 */
package com.valmetia.stubs.server

import java.io.File
import java.security.MessageDigest
import java.util.Properties
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

private const val PACKAGE_NAME = "com.valmetia"
private const val FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
private const val SIGNING_PASSWORD = "stub-updates"

internal fun registerUpdates(router: StubRouter, dir: File) {
    val folder = File(dir, "updates")
    router.get("/android-release.json") {
        val release = release(folder)
        jsonResponse(buildJsonObject {
            put("schemaVersion", 1)
            put("packageName", PACKAGE_NAME)
            if (release != null) putJsonObject("release") {
                put("versionCode", release.versionCode)
                put("versionName", release.versionName)
                put("notes", release.notes)
                put("downloadUrl", "https://updates.example/android-release.apk")
                put("sha256", sha256(packageFile(folder, release)))
            }
        })
    }
    router.get("/android-release.apk") {
        val release = release(folder) ?: return@get MockResponse().setResponseCode(404)
        val bytes = packageFile(folder, release).readBytes()
        // An altered byte in the middle leaves the length alone, so only the hash can tell.
        if (release.tampered) bytes[bytes.size / 2] = (bytes[bytes.size / 2].toInt() xor 0xFF).toByte()
        MockResponse()
            .setHeader("Content-Type", "application/vnd.android.package-archive")
            .setBody(Buffer().write(bytes))
    }
}

private class StandInRelease(val versionCode: Long, val versionName: String, val notes: String, val tampered: Boolean)

private fun release(folder: File): StandInRelease? {
    val file = File(folder, "release.properties")
    if (!file.isFile) return null
    val properties = Properties().apply { file.reader(Charsets.UTF_8).use { load(it) } }
    val versionCode = properties.getProperty("versionCode")?.toLong() ?: return null
    return StandInRelease(
        versionCode,
        properties.getProperty("versionName", "0.0.$versionCode"),
        properties.getProperty("notes", ""),
        properties.getProperty("tampered").toBoolean(),
    )
}

/** Makes the package of [release] once per version and name. */
@Synchronized
private fun packageFile(folder: File, release: StandInRelease): File {
    val apk = File(folder, "package-${release.versionCode}-${release.versionName}.apk")
    if (apk.isFile) return apk
    val work = File(folder, "build-${release.versionCode}").apply { deleteRecursively(); mkdirs() }
    File(work, "AndroidManifest.xml").writeText(
        """
        <?xml version="1.0" encoding="utf-8"?>
        <manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$PACKAGE_NAME"
            android:versionCode="${release.versionCode}" android:versionName="${release.versionName}">
            <uses-sdk android:minSdkVersion="24" android:targetSdkVersion="34" />
            <application android:hasCode="false" />
        </manifest>
        """.trimIndent()
    )
    val unsigned = File(work, "unsigned.apk")
    run("aapt", "package", "-f", "-M", File(work, "AndroidManifest.xml").path, "-I", FRAMEWORK_RES, "-F", unsigned.path)
    val keyStore = File(folder, "signing.p12")
    if (!keyStore.isFile) {
        run(
            jdkTool("keytool"), "-genkeypair", "-keystore", keyStore.path, "-storetype", "PKCS12",
            "-storepass", SIGNING_PASSWORD, "-alias", "updates", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "3650", "-dname", "CN=stubs-server updates",
        )
    }
    val signed = File(work, "signed.apk")
    run(
        "apksigner", "sign", "--ks", keyStore.path, "--ks-pass", "pass:$SIGNING_PASSWORD", "--ks-key-alias", "updates",
        "--v4-signing-enabled", "false", "--out", signed.path, unsigned.path,
    )
    check(signed.renameTo(apk))
    work.deleteRecursively()
    return apk
}

private fun jdkTool(name: String) = File(System.getProperty("java.home"), "bin/$name").path

private fun run(vararg command: String) {
    val process = ProcessBuilder(*command).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    check(process.waitFor() == 0) { "${command.first()} failed: $output" }
}

private fun sha256(file: File): String =
    MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
