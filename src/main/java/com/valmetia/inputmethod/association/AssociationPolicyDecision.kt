/*
 * Outcome of AssociationPolicy.evaluate; a rejection reason is set only when not allowed.
 */
package com.valmetia.inputmethod.association

data class AssociationPolicyDecision(
    val allowed: Boolean,
    val rejectionReason: AssociationRejectionReason? = null
)
