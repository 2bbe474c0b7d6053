/*
 * Setup stages; SetupFlowResolver never returns PRIVACY, EXPERT_CONTEXT or MICROPHONE.
 */
package com.valmetia.imemodule.ui.setup

enum class SetupStep {
    PRIVACY,
    ENABLE_KEYBOARD,
    SELECT_KEYBOARD,
    SELECT_EXPERTS,
    EXPERT_CONTEXT,
    MICROPHONE,
    ASSISTANT_ROLE,
}
