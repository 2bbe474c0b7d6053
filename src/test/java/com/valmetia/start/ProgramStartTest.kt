package com.valmetia.start

import com.valmetia.imemodule.application.Launcher
import com.valmetia.imemodule.ui.setup.SetupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProgramStartTest {
    @Test
    fun theProgramStartsAndItsFirstScreenOpens() {
        val screen = StartProgram.launch()
        // A first run: the main screen hands over to setup, which opens on its first step.
        assertEquals(SetupActivity::class.java, screen.javaClass)
        assertTrue(screen.window.decorView.isShown)
        assertTrue(Launcher.instance.context === screen.application)
    }
}
