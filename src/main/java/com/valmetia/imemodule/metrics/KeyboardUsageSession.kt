/*
 * Tracks keyboard visibility so shown() returns true only on a hidden-to-visible change, never on
 * repeated shows.
 */
package com.valmetia.imemodule.metrics

internal class KeyboardUsageSession {
    private var visible = false

    fun shown(): Boolean {
        val countable = !visible
        visible = true
        return countable
    }

    fun hidden() {
        visible = false
    }
}
