package com.valmetia.imemodule.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdatePoliciesTest {
    private fun manifest(packageName: String = "com.example.ime", url: String = "https://cdn.example/app.apk") = """
        {"packageName":"$packageName","future":1,
         "release":{"versionCode":5,"versionName":"1.5","notes":"","downloadUrl":"$url","sha256":"${"a".repeat(64)}"},
         "notice":{"id":"n1","title":"新功能","body":""}}
    """

    @Test
    fun manifestKeepsOnlyNewerReleaseAndRejectsForeignOrInsecure() {
        val fresh = UpdateManifestPolicy.decode(manifest(), "com.example.ime", installedVersion = 4)
        assertEquals(setOf("release:5", "feature:n1"), UpdateManifestPolicy.ids(fresh))
        assertNull(UpdateManifestPolicy.decode(manifest(), "com.example.ime", installedVersion = 5).release)
        assertThrows(IllegalArgumentException::class.java) {
            UpdateManifestPolicy.decode(manifest(packageName = "com.other"), "com.example.ime", 4)
        }
        assertThrows(IllegalArgumentException::class.java) {
            UpdateManifestPolicy.decode(manifest(url = "http://cdn.example/app.apk"), "com.example.ime", 4)
        }
    }

    @Test
    fun signaturesMustMatchOrRotateFromTheInstalledSigner() {
        assertTrue(UpdateSignaturePolicy.isCompatible(setOf("a"), setOf("a"), emptySet()))
        assertTrue(UpdateSignaturePolicy.isCompatible(setOf("a"), setOf("b"), setOf("a", "b")))
        assertFalse(UpdateSignaturePolicy.isCompatible(setOf("a"), setOf("b"), setOf("b")))
        assertFalse(UpdateSignaturePolicy.isCompatible(emptySet(), emptySet(), emptySet()))
    }
}
