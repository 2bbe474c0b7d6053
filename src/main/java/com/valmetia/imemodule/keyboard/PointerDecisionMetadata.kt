package com.valmetia.imemodule.keyboard

/**
 * Metadata that can be attached to an action target.
 */
interface PointerDecisionMetadata
