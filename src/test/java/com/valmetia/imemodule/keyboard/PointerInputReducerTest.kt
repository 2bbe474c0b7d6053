package com.valmetia.imemodule.keyboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PointerInputReducerTest {
    // Keys are 100 px wide columns named by their index.
    private val reducer = PointerInputReducer<Int>(keyAt = { x, _ -> (x / 100).toInt() })

    @Test
    fun upSettlesOnKeyUnderPointerUnlessCurrentKeyIsKept() {
        val down = reducer.down(pointerId = 1, x = 50f, y = 10f, eventTime = 100L, eventId = 7L)
        assertEquals(0, down.state.downKey)
        assertEquals(7L, down.state.eventId)
        val move = reducer.move(1, 250f, 10f)!!
        assertEquals(0, move.previousKey)
        assertEquals(2, move.state.currentKey)
        val up = reducer.up(1, 350f, 10f, preserveCurrentKey = true)!!
        assertEquals(2, up.settledKey)
        assertEquals(3, up.rawUpKey)
        assertNull(reducer.move(1, 0f, 0f))
    }

    @Test
    fun repeatedDownCancelsTheEarlierStateAndFlagsMultiplePointers() {
        reducer.down(1, 50f, 10f, 100L, 1L)
        reducer.down(2, 150f, 10f, 110L, 2L)
        val again = reducer.down(1, 250f, 10f, 120L, 3L)
        assertTrue(again.replacedState!!.cancelled)
        assertTrue(again.state.hadMultiplePointers)
        assertEquals(again.state, reducer.latestState())
    }
}
