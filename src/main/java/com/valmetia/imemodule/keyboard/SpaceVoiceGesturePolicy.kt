package com.valmetia.imemodule.keyboard

/**
 * Once the drag passes the reveal distance, the left half of the keyboard
 * selects cancel and the right half selects send if immediate send is enabled.
 */
object SpaceVoiceGesturePolicy {

    data class State(
        val menuVisible: Boolean = false,
        val selectedAction: Action = Action.NONE,
        val immediateSendEnabled: Boolean,
    )

    enum class Action {
        NONE,
        CANCEL,
        SEND,
    }

    fun listening(immediateSendEnabled: Boolean) = State(
        menuVisible = true,
        immediateSendEnabled = immediateSendEnabled,
    )

    fun update(
        state: State,
        distanceY: Float,
        currentX: Float,
        keyboardWidth: Float,
        revealDistance: Float,
    ): State {
        // A short drag only reveals the menu, with no action selected.
        if (distanceY < revealDistance || keyboardWidth <= 0f) {
            // A zero or negative width also ends up here, so an unmeasured keyboard never selects
            // an action.
            return state.copy(
                menuVisible = true,
                selectedAction = Action.NONE,
            )
        }
        val action = when {
            // The midpoint counts as the right half: with width 1080, only x below 540 selects
            // cancel.
            currentX < keyboardWidth / 2f -> Action.CANCEL
            state.immediateSendEnabled -> Action.SEND
            else -> Action.NONE
        }
        return state.copy(
            menuVisible = true,
            selectedAction = action,
        )
    }
}
