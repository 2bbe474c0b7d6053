package com.valmetia.imemodule.keyboard

import com.valmetia.start.ImeHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The handwriting jobs: characters drawn on the pad of the handwriting keyboard. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class HandwritingOnKeyboardTest {
    private lateinit var host: ImeHost

    private fun start() = ImeHost().also { host = it; it.switchToHandwriting() }

    @After
    fun stop() {
        if (::host.isInitialized) host.close()
    }

    // The characters' strokes, corner by corner, in a unit square.
    private val yi = arrayOf(listOf(0.13f to 0.5f, 0.87f to 0.48f))
    private val shi = arrayOf(listOf(0.13f to 0.43f, 0.87f to 0.42f), listOf(0.5f to 0.1f, 0.51f to 0.93f))
    private val ren = arrayOf(
        listOf(0.5f to 0.1f, 0.47f to 0.5f, 0.13f to 0.9f),
        listOf(0.48f to 0.43f, 0.67f to 0.73f, 0.9f to 0.9f),
    )

    @Test
    fun aDrawnCharacterIsOfferedAndTheTappedOneCommitted() {
        val host = start()
        var written = ""
        for ((character, strokes) in listOf("一" to yi, "十" to shi, "人" to ren)) {
            host.draw(*strokes)
            assertTrue(host.candidates.toString(), character in host.candidates.take(5))
            host.tapCandidate(character)
            written += character
            assertEquals(written, host.text)
        }
    }

    @Test
    fun aDenseCharacterOfManyStrokesIsRecognised() {
        val host = start()
        // 22 Z-shaped strokes of three pieces each: 66 pieces, more than a stored character has.
        host.draw(*Array(22) { row ->
            val y = 0.03f + row * 0.04f
            listOf(0.1f to y, 0.9f to y, 0.1f to y + 0.03f, 0.9f to y + 0.03f)
        })
        assertTrue(host.candidates.isNotEmpty())
    }

    @Test
    fun clearingThePadEmptiesTheCandidates() {
        val host = start()
        host.draw(*shi)
        assertTrue(host.candidates.isNotEmpty())
        host.tapHandwritingKey(host.handwriting.clearKey)
        assertEquals(emptyList<String>(), host.candidates)
    }
}
