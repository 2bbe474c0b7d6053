/*
 * Counts input in Unicode code points, so a surrogate-pair emoji counts as 1. Composing text only
 * records its length, a commit returns its own count and drops that length, and finish returns
 * whatever composition was left.
 */
package com.valmetia.imemodule.metrics

internal class UsageInputCounter {
    private var composingLength = 0

    fun composing(text: CharSequence, accepted: Boolean) {
        if (accepted) {
            composingLength = Character.codePointCount(text, 0, text.length)
        }
    }

    fun committed(text: CharSequence, accepted: Boolean): Long {
        // A rejected commit returns zero and leaves the pending composition length untouched.
        if (!accepted) {
            return 0L
        }
        composingLength = 0
        return Character.codePointCount(text, 0, text.length).toLong()
    }

    fun finish(accepted: Boolean): Long {
        if (!accepted) {
            return 0L
        }
        val count = composingLength.toLong()
        composingLength = 0
        return count
    }

    fun reset() {
        composingLength = 0
    }
}
