/*
 * Tracks each active touch pointer by id from down through moves to up, and maps coordinates to
 * keys with either the action-target lookup or keyAt. down creates a PointerKeyState, move updates
 * its current key, up settles a final key and drops the state, and cancelAll discards all states.
 * move, historicalMove and up do nothing for an id without a prior down; they return null or
 * false. Sequence numbers order the pointers so that the latest can be found.
 */
package com.valmetia.imemodule.keyboard

/**
 * Touch slide state machine that is UI-independent and Android-independent. The caller provides
 * keyAt/actionTargetAt as its layout mapping.
 */
internal class PointerInputReducer<K>(
    private val captureTrajectory: () -> Boolean = { false },
    private val actionTargetAt: ((Float, Float) -> PointerActionTarget<K?>?)? = null,
    private val keyAt: (Float, Float) -> K?,
) {
    // Insertion-ordered map from pointer id to its live state, with at most one state per id.
    private val states = LinkedHashMap<Int, PointerKeyState<K?>>()
    // Each down takes the next value of this counter, so the first pointer gets sequence 1.
    private var nextSequence = 0L

    val size: Int get() = states.size
    val hasTrajectoryCollectors: Boolean get() = states.values.any { it.trajectoryPoints != null }

    fun down(pointerId: Int, x: Float, y: Float, eventTime: Long, eventId: Long): PointerDown<K?> {
        // A repeated down for an id that is still tracked cancels the old state and replaces it;
        // the caller receives the old state in PointerDown.
        val replaced = states.remove(pointerId)?.also { it.cancelled = true }
        val sequence = ++nextSequence
        val target = actionTargetAt?.invoke(x, y)
        // When actionTargetAt is supplied, keyAt is never called for this pointer, and a null
        // target gives a null key.
        val key = if (actionTargetAt != null) target?.key else keyAt(x, y)
        val hadOtherPointer = states.isNotEmpty()
        // Both the existing pointers and the new one are flagged as multi-touch; nothing here
        // clears the flag again.
        if (hadOtherPointer) states.values.forEach { it.hadMultiplePointers = true }
        // Trajectory points are collected if the target asks for them or if captureTrajectory()
        // returns true at down time.
        val state = PointerKeyState(
            pointerId = pointerId,
            downKey = key,
            currentKey = key,
            downTime = eventTime,
            downX = x,
            downY = y,
            eventId = eventId,
            sequence = sequence,
            messageToken = PointerMessageToken(pointerId, sequence),
            actionTarget = target,
            hadMultiplePointers = hadOtherPointer,
            trajectoryPoints = if (target?.captureTrajectory == true || captureTrajectory()) ArrayList() else null,
        )
        states[pointerId] = state
        return PointerDown(state, replaced)
    }

    fun move(pointerId: Int, x: Float, y: Float, eventTime: Long = 0L): PointerMove<K?>? {
        val state = states[pointerId] ?: return null
        val previousKey = state.currentKey
        // The previous position and key are read before they are overwritten, so PointerMove
        // carries both the old and the new values.
        val previousX = state.x
        val previousY = state.y
        state.observePoint(x, y, eventTime, PointerTrajectoryPoint.Kind.MOVE)
        state.x = x
        state.y = y
        // Action targets express continuous targets through acceptanceBounds, not geometric layout matching.
        state.currentKey = state.actionTarget.let { if (it != null) { if (it.key != null && it.accepts(x, y)) it.key else null } else keyAt(x, y) }
        return PointerMove(state, previousKey, previousX, previousY)
    }

    fun historicalMove(pointerId: Int, x: Float, y: Float, eventTime: Long = 0L): Boolean {
        val state = states[pointerId] ?: return false
        state.observePoint(x, y, eventTime, PointerTrajectoryPoint.Kind.HISTORICAL_MOVE)
        return true
    }

    fun up(pointerId: Int, x: Float, y: Float, preserveCurrentKey: Boolean, eventTime: Long = 0L): PointerUp<K?>? {
        val state = states[pointerId] ?: return null
        state.observePoint(x, y, eventTime, PointerTrajectoryPoint.Kind.UP)
        val target = state.actionTarget
        // With an action target, the up key is its key only when the pointer ends within its bounds.
        val rawUpKey = if (target != null) { if (target.key != null && target.accepts(x, y)) target.key else null } else keyAt(x, y)
        // Priority order: preserveCurrentKey keeps the key from the last move; otherwise a
        // settleFromDown target whose bounds contain the up point gives its key; otherwise
        // rawUpKey is used.
        val settledKey = when {
            preserveCurrentKey -> state.currentKey
            target?.settleFromDown == true && target.accepts(x, y) -> target.key
            else -> rawUpKey
        }
        // The state is removed only after the keys are computed, and the returned PointerUp still
        // holds it.
        states.remove(pointerId)
        return PointerUp(state, settledKey, rawUpKey, x, y)
    }

    // Every live state is flagged cancelled and returned to the caller, and the reducer ends up
    // empty.
    fun cancelAll(): List<PointerKeyState<K?>> {
        val values = states.values.toList()
        values.forEach { it.cancelled = true }
        states.clear()
        return values
    }

    fun state(pointerId: Int): PointerKeyState<K?>? = states[pointerId]

    fun activeStates(): List<PointerKeyState<K?>> = states.values.toList()

    // The highest sequence belongs to the most recently downed pointer that is still active.
    fun latestState(): PointerKeyState<K?>? = states.values.maxByOrNull { it.sequence }
}
