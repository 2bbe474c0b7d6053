/*
 * Runs a guided letter-tapping session: start or a wrapper loads letter key codes, then each input
 * event id claims the next target in order and later completes or cancels it. The target array,
 * claim cursor, counters and in-flight map are only touched inside synchronized methods. Complete
 * and cancel end the session once every target is claimed and nothing is in flight; stop ends it
 * at once.
 */
package com.valmetia.imemodule.performance

import android.view.KeyEvent
import kotlin.collections.ArrayList
import kotlin.random.Random

object ImeTouchAccuracySession {
    /**
     * claimedTaps is the claim cursor; nextKeyCode turns null once every target is claimed.
     */
    data class Progress(
        val active: Boolean,
        val totalTaps: Int,
        val claimedTaps: Int,
        val completedTaps: Int,
        val cancelledTaps: Int,
        val nextKeyCode: Int?
    )

    internal data class ExpectedTap(val ordinal: Int, val keyCode: Int)

    private const val DEFAULT_TAP_COUNT = 1_200
    /** Seed for the reproducible shuffle of the default trials. */
    private const val DEFAULT_SEED = 20_260_820

    private val DEFAULT_TRIALS = listOf(
        "yi", "uo", "ip", "op", "gh", "hj", "nm",
        "shou", "nihao", "gongzuo", "lianxi", "xianzai", "women", "zhidao",
        "jintian", "shijian", "zenme", "mingtian", "qingwen", "wenti"
    )

    private var active = false
    private var targets = IntArray(0)
    private var nextIndex = 0
    private var completed = 0
    private var cancelled = 0
    /**
     * Claimed, unfinished taps by event id; entries leave through complete, cancel, stop or start.
     */
    private val inFlight = linkedMapOf<Long, ExpectedTap>()

    @Synchronized
    fun startDefault(minimumTaps: Int = DEFAULT_TAP_COUNT): Progress {
        require(minimumTaps >= 1)
        start(createDefaultTargets(minimumTaps))
        return snapshot()
    }

    @Synchronized
    fun startPinyinTargets(pinyinChunks: List<String>): Progress {
        require(pinyinChunks.isNotEmpty())
        // Chunks must be non-empty and letters only, in either case, so toLetterKeyCode cannot
        // throw; ["ni", "hao"] gives five targets n, i, h, a, o.
        require(pinyinChunks.all { chunk -> chunk.isNotEmpty() && chunk.all { it.lowercaseChar() in 'a'..'z' } })
        start(pinyinChunks.flatMap { chunk -> chunk.map(::toLetterKeyCode) }.toIntArray())
        return snapshot()
    }

    @Synchronized
    fun start(targetKeyCodes: IntArray) {
        require(targetKeyCodes.isNotEmpty())
        require(targetKeyCodes.all(::isLetterKeyCode))
        // Copied so later changes to the caller's array do not alter the running session.
        targets = targetKeyCodes.copyOf()
        nextIndex = 0
        completed = 0
        cancelled = 0
        inFlight.clear()
        active = true
        ImePerformanceTrace.resetControlledTapCounters()
    }

    @Synchronized
    fun stop(): Progress {
        active = false
        inFlight.clear()
        return snapshot()
    }

    @Synchronized
    fun snapshot(): Progress = Progress(
        active = active,
        totalTaps = targets.size,
        claimedTaps = nextIndex,
        completedTaps = completed,
        cancelledTaps = cancelled,
        nextKeyCode = targets.getOrNull(nextIndex)
    )

    @Synchronized
    internal fun isCollecting() = active && (nextIndex < targets.size || inFlight.isNotEmpty())

    /** Returns the tap already bound to [eventId], or binds the next target to it. */
    @Synchronized
    internal fun claim(eventId: Long): ExpectedTap? {
        if (!active || eventId == 0L) return null
        // Repeated claims for the same event return its existing binding without advancing the
        // cursor; event id 0 is never bound.
        inFlight[eventId]?.let { return it }
        val keyCode = targets.getOrNull(nextIndex) ?: return null
        return ExpectedTap(nextIndex, keyCode).also {
            nextIndex++
            inFlight[eventId] = it
            if (nextIndex >= targets.size && inFlight.isEmpty()) active = false
        }
    }

    @Synchronized
    internal fun complete(eventId: Long): ExpectedTap? {
        // Unknown or already finished ids return null and change no counter.
        val expected = inFlight.remove(eventId) ?: return null
        completed++
        if (nextIndex >= targets.size && inFlight.isEmpty()) active = false
        return expected
    }

    @Synchronized
    internal fun cancel(eventId: Long) {
        if (inFlight.remove(eventId) != null) cancelled++
        if (nextIndex >= targets.size && inFlight.isEmpty()) active = false
    }

    /**
     * Letter key codes show as the uppercase letter, null as a dash and anything else as a
     * question mark.
     */
    fun keyLabel(keyCode: Int?): String =
        if (keyCode == null) "—" else if (isLetterKeyCode(keyCode)) (keyCode + 65 - 29).toChar().toString() else "?"

    private fun createDefaultTargets(minimumTaps: Int): IntArray {
        val result = ArrayList<Int>(minimumTaps)
        var round = 0
        while (result.size < minimumTaps) {
            // Seeds with DEFAULT_SEED plus the round, so every run yields the same order; a round
            // adds 93 letters, so 1,200 taps take 13 rounds (1,209) trimmed by take.
            DEFAULT_TRIALS.shuffled(Random(DEFAULT_SEED + round)).forEach { trial ->
                trial.forEach { result.add(toLetterKeyCode(it)) }
            }
            round++
        }
        return result.take(minimumTaps).toIntArray()
    }

    private fun toLetterKeyCode(c: Char): Int {
        val lower = c.lowercaseChar()
        require(lower in 'a'..'z')
        return KeyEvent.KEYCODE_A + (lower.code - 'a'.code)
    }

    private fun isLetterKeyCode(keyCode: Int) =
        keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z
}
