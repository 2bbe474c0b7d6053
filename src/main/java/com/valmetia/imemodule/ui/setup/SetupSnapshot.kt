/*
 * Setup flags captured at one moment, which SetupFlowResolver reads to pick the next pending step.
 */
package com.valmetia.imemodule.ui.setup

data class SetupSnapshot(
    val privacyAccepted: Boolean,
    val imeEnabled: Boolean,
    val imeSelected: Boolean,
    val expertsSelected: Boolean,
    val requiredExpertContextComplete: Boolean,
    val microphoneGranted: Boolean,
    val assistantRoleGranted: Boolean,
)
