package com.valmetia.imemodule.service

/**
 * The units are in the names: milliseconds and dp. Convert dp before comparing it with touch
 * pixels.
 */
internal const val VOICE_IMMEDIATE_SEND_SETTLE_MS = 80L

internal const val OUTSIDE_TOUCH_BACK_EDGE_FALLBACK_DP = 24f

internal const val OUTSIDE_TOUCH_HIDE_DELAY_MS = 420L
