/*
 * Records, for each position of the current raw composition, which letters a touch could plausibly
 * have meant, so that correction can be limited to nearby keys. record and recordNext learn only
 * from one-letter appends. sync keeps entries when the composition shrinks to a prefix of itself
 * and drops them all when it diverges. allows answers only for the latest raw string.
 */
package com.valmetia.inputmethod.engine

import android.view.KeyEvent
import com.valmetia.imemodule.keyboard.KeyAlternative
import com.valmetia.imemodule.keyboard.KeyGesture

/**
 * Keeps only the alternatives belonging to the current unsegmented ASCII
 * composition.
 */
internal class QwertyTouchContext {
    private var raw = ""
    /**
     * Keys are character indexes into raw.
     */
    private val alternatives = HashMap<Int, Set<Char>>()

    fun clear() {
        raw = ""
        alternatives.clear()
    }

    fun sync(current: String) {
        if (current == raw) return
        // Backspacing keeps the entries for positions that remain; going from "nih" to "ni" drops
        // only index 2.
        if (raw.startsWith(current)) {
            alternatives.keys.removeAll { it >= current.length }
        } else {
            alternatives.clear()
        }
        raw = current
    }

    /** Record only a one-character append to the same editor composition. */
    fun record(before: String, after: String, gesture: KeyGesture?) {
        sync(before)
        // Any change other than a one-letter append, or growth past 64 characters, only resyncs
        // without recording.
        if (after.length != before.length + 1 || !after.startsWith(before) || after.length > 64) {
            sync(after)
            return
        }

        // raw advances even when the gesture is rejected below, which keeps later indexes aligned.
        raw = after
        val accepted = gesture?.takeIf {
            !it.cancelled && !it.hadMultiplePointers && !it.explicitKeycapTap
        } ?: return
        val typed = after.last()
        if (typed !in 'a'..'z') return

        val resolved = accepted.resolvedKeyCode ?: return
        // The resolved keycode must match the typed letter; this relies on KEYCODE_A through
        // KEYCODE_Z being consecutive.
        if (resolved - KeyEvent.KEYCODE_A != typed - 'a') return
        val nearby = accepted.alternatives.filter { it: KeyAlternative ->
            it.keyCode in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z &&
                it.normalizedDistance.isFinite() && it.normalizedDistance in 0f..1.25f
        }
        val nearest = nearby.minOfOrNull { it.normalizedDistance } ?: return
        // Keeps keys within 0.35 of the nearest distance; with a nearest of 0.2, a key at 0.5 is
        // kept and one at 0.6 is dropped.
        val letters = nearby
            .filter { it.normalizedDistance <= nearest + 0.35f }
            .map { (it.keyCode - KeyEvent.KEYCODE_A + 'a'.code).toChar() }
            .toSet()
        alternatives[before.length] = letters
    }

    fun recordNext(after: String, gesture: KeyGesture?) {
        record(raw, after, gesture)
    }

    fun allows(input: String, index: Int, replacement: Char): Boolean {
        // An unknown input or position imposes no restriction.
        if (input != raw) return true
        val allowed = alternatives[index] ?: return true
        return allowed.contains(replacement)
    }
}
