/*
 * Returns the earliest unfinished setup step, checking each flag in a fixed order; null when every
 * checked flag passes.
 */
package com.valmetia.imemodule.ui.setup

object SetupFlowResolver {
    fun firstPending(snapshot: SetupSnapshot): SetupStep? =
        when {
            !snapshot.imeEnabled -> SetupStep.ENABLE_KEYBOARD
            !snapshot.imeSelected -> SetupStep.SELECT_KEYBOARD
            // Missing expert context sends the user back to expert selection
            !snapshot.expertsSelected || !snapshot.requiredExpertContextComplete -> SetupStep.SELECT_EXPERTS
            // privacyAccepted and microphoneGranted are never read here, so they never block
            // setup.
            !snapshot.assistantRoleGranted -> SetupStep.ASSISTANT_ROLE
            else -> null
        }
}
