package com.valmetia.inputmethod

import android.os.Looper
import android.view.KeyEvent
import com.valmetia.imemodule.application.Launcher
import com.valmetia.inputmethod.engine.EngineCommand
import com.valmetia.inputmethod.engine.RimeEngineRuntime
import com.valmetia.inputmethod.fuzzy.FuzzyPinyinConfigFileManager
import com.valmetia.inputmethod.fuzzy.FuzzyPinyinPair
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Drives the engine on the Rime data the build assembled (target/merged-assets/rime). */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class RimeEngineTest {
    private lateinit var dataDir: File

    @Before
    fun start() {
        // The application starts the engine in the background (Launcher); the test takes it over
        // once that start has finished.
        val deadline = System.currentTimeMillis() + 120_000
        while (Launcher.instance.imeInitializationState == Launcher.ImeInitializationState.INITIALIZING &&
            System.currentTimeMillis() < deadline
        ) Thread.sleep(10)
        // ... and lets the engine thread finish the work it was given before the test drives Rime.
        val engineIdle = CountDownLatch(1)
        RimeEngineRuntime.dispatcher.submit(EngineCommand.Reset) { engineIdle.countDown() }
        while (engineIdle.count > 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        dataDir = Files.createTempDirectory("rime").toFile()
        File("target/merged-assets/rime").copyRecursively(dataDir)
        RimeEngine.dataDir = dataDir.path
        RimeEngine.bindEngineThread(Thread.currentThread().id)
        assertTrue(RimeEngine.resetAndSelectSchema("pinyin", false))
    }

    @After
    fun stop() {
        RimeEngine.destroy()
        dataDir.deleteRecursively()
    }

    private fun type(keys: String) = keys.forEach { key ->
        val code = if (key.isDigit()) KeyEvent.KEYCODE_0 + (key - '0') else KeyEvent.KEYCODE_A + (key - 'a')
        RimeEngine.onNormalKey(KeyEvent(KeyEvent.ACTION_DOWN, code), null)
    }

    private fun candidates(keys: String): List<String> {
        RimeEngine.reset()
        type(keys)
        return RimeEngine.showCandidates.map { it.text }
    }

    @Test
    fun nihaoOffersAndCommitsNihao() {
        val index = candidates("nihao").indexOf("你好")
        assertTrue(index >= 0)
        assertEquals("你好", RimeEngine.selectCandidate(index))
        assertTrue(RimeEngine.isFinish())
    }

    @Test
    fun eachSchemaGivesItsOwnCandidates() {
        assertTrue(RimeEngine.selectSchema("t9_pinyin"))
        assertTrue("你好" in candidates("64426"))
        assertTrue(RimeEngine.selectSchema("double_pinyin_flypy"))
        assertTrue("你好" in candidates("nihc"))
        assertTrue(RimeEngine.selectSchema("english"))
        assertTrue("hello" in candidates("hello"))
        assertTrue(RimeEngine.selectSchema("stroke"))
        assertTrue("木" in candidates("hspn"))
    }

    @Test
    fun fuzzyZAndZhChangesWhatZiOffers() {
        assertFalse("知" in candidates("zi"))
        FuzzyPinyinConfigFileManager.apply(dataDir, setOf(FuzzyPinyinPair.Z_ZH))
        assertTrue(RimeEngine.resetAndSelectSchema("pinyin", true))
        assertTrue("知" in candidates("zi"))
    }

    @Test
    fun commitIsFollowedByPredictions() {
        RimeEngine.selectCandidate(candidates("nihao").indexOf("你好"))
        RimeEngine.predictAssociationWords("你好", "你好")
        assertTrue(RimeEngine.associationSnapshot!!.items.any { it.text == "啊" })
    }

    @Test
    fun clearingThePersonalDictionaryForgetsALearnedWord() {
        RimeEngine.selectCandidate(candidates("ceshi").indexOf("侧"))
        assertEquals("侧使", RimeEngine.selectCandidate(RimeEngine.showCandidates.indexOfFirst { it.text == "使" }))
        assertTrue("侧使" in candidates("ceshi"))
        assertTrue(RimeEngine.clearPersonalDictionaryAndSelectSchema("pinyin"))
        assertFalse("侧使" in candidates("ceshi"))
    }
}
