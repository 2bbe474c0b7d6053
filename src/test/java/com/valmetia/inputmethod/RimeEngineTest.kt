package com.valmetia.inputmethod

import android.view.KeyEvent
import com.valmetia.imemodule.application.Launcher
import com.valmetia.inputmethod.engine.EngineCommand
import com.valmetia.inputmethod.engine.EngineExecution
import com.valmetia.inputmethod.engine.EngineKeyStroke
import com.valmetia.inputmethod.engine.RimeEngineRuntime
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Drives the engine after the program's own start: the Application runs Launcher.initData, which
 * copies the Rime assets and starts the engine; commands then go through the
 * engine thread as the keyboard sends them.
 */
@RunWith(RobolectricTestRunner::class)
class RimeEngineTest {
    @Before
    fun awaitEngine() = assertTrue(awaitReady())

    private fun awaitReady(): Boolean {
        val ready = LinkedBlockingQueue<Boolean>()
        Launcher.instance.runAfterImeInitialization { ready.put(it) }
        return ready.poll(120, TimeUnit.SECONDS) == true
    }

    private fun run(command: EngineCommand): EngineExecution {
        var execution: EngineExecution? = null
        thread { execution = RimeEngineRuntime.dispatcher.executeBlocking(command) }.join()
        return execution!!
    }

    private fun type(keys: String): EngineExecution {
        run(EngineCommand.Reset)
        return keys.map { key ->
            val code = if (key.isDigit()) KeyEvent.KEYCODE_0 + (key - '0') else KeyEvent.KEYCODE_A + (key - 'a')
            run(EngineCommand.InputKey(EngineKeyStroke(code, key.code, KeyEvent.ACTION_DOWN, 0)))
        }.last()
    }

    private fun candidates(keys: String) = type(keys).snapshot.candidates.map { it.text }

    private fun schema(id: String) = run(EngineCommand.SelectSchema(id, traditional = false, emoji = false))

    @Test
    fun eachSchemaGivesItsOwnCandidates() {
        schema("double_pinyin_flypy")
        assertTrue("你好" in candidates("nihc"))
        schema("english")
        assertTrue("hello" in candidates("hello"))
        schema("stroke")
        assertTrue("木" in candidates("hspn"))
    }

    @Test
    fun commitIsFollowedByPredictions() {
        run(EngineCommand.SelectCandidate(candidates("nihao").indexOf("你好")))
        val prediction = run(EngineCommand.PredictAssociation("你好"))
        assertTrue(prediction.snapshot.associationSnapshot!!.items.any { it.text == "啊" })
    }

    @Test
    fun clearingThePersonalDictionaryForgetsALearnedWord() {
        run(EngineCommand.SelectCandidate(candidates("ceshi").indexOf("侧")))
        val learned = run(EngineCommand.SelectCandidate(RimeEngine.showCandidates.indexOfFirst { it.text == "使" }))
        assertEquals("侧使", learned.commitText)
        assertTrue("侧使" in candidates("ceshi"))
        assertEquals(true, run(EngineCommand.ClearPersonalDictionary("pinyin", false, false)).operationSucceeded)
        assertFalse("侧使" in candidates("ceshi"))
    }
}
