/*
 * Picks a phrase action from the editor and engine state, and each action carries its toggle state
 * id.
 */
package com.valmetia.inputmethod

object CommonPhraseActionPolicy {
    const val CONFIRM_TOGGLE_STATE: Int = 8
    const val COMPLETE_TOGGLE_STATE: Int = 6

    enum class Action(val toggleStateId: Int) {
        CONFIRM_COMPOSITION(CONFIRM_TOGGLE_STATE),
        COMPLETE_PHRASE(COMPLETE_TOGGLE_STATE),
    }

    fun resolve(
        isPhraseEditorActive: Boolean,
        isEngineFinished: Boolean,
    ): Action? = when {
        // An inactive editor yields null whatever the engine state. For example, an active editor
        // with a finished engine gives COMPLETE_PHRASE, id 6.
        !isPhraseEditorActive -> null
        isEngineFinished -> Action.COMPLETE_PHRASE
        else -> Action.CONFIRM_COMPOSITION
    }
}
