package com.valmetia.imemodule.manager

import org.robolectric.RuntimeEnvironment
import com.valmetia.imemodule.application.Launcher
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserDataManagerTest {
    @Before
    fun start() {
        Launcher.instance.initData(RuntimeEnvironment.getApplication())
    }

    @Test
    fun zipOfAnotherAppIsRefused() {
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use {
            it.putNextEntry(ZipEntry("metadata.json"))
            it.write("""{"packageName":"org.example.other"}""".toByteArray())
            it.closeEntry()
        }
        val result = UserDataManager.import(ByteArrayInputStream(zip.toByteArray()))
        assertTrue(result.isFailure)
    }
}
