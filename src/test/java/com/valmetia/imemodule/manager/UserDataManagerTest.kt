package com.valmetia.imemodule.manager

import org.robolectric.RuntimeEnvironment
import com.valmetia.imemodule.application.CustomConstant
import com.valmetia.imemodule.application.Launcher
import com.valmetia.imemodule.prefs.AppPrefs
import com.valmetia.imemodule.prefs.behavior.PinyinDisplayMode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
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
    fun userDataExportsToZipAndImportsBack() {
        val input = AppPrefs.getInstance().input
        input.pinyinDisplayMode.value = PinyinDisplayMode.CandidateBar
        val userDict = File(CustomConstant.RIME_DICT_PATH, "pinyin.userdb/000001.log")
        userDict.parentFile!!.mkdirs()
        userDict.writeText("zhong wen\t中文")

        val zip = ByteArrayOutputStream()
        UserDataManager.export(zip).getOrThrow()
        input.pinyinDisplayMode.value = PinyinDisplayMode.InputField
        userDict.delete()
        UserDataManager.import(ByteArrayInputStream(zip.toByteArray())).getOrThrow()

        assertEquals(PinyinDisplayMode.CandidateBar, input.pinyinDisplayMode.value)
        assertEquals("zhong wen\t中文", userDict.readText())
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
