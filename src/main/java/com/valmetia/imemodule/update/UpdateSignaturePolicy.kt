/*
 * Accepts a downloaded package when its signer set equals the installed one, or when each side has
 * one signer and the installed signer is in the downloaded history; an empty set on either side
 * fails.
 */
package com.valmetia.imemodule.update

object UpdateSignaturePolicy {
    fun isCompatible(
        installedSigners: Set<String>,
        downloadedSigners: Set<String>,
        downloadedHistory: Set<String>,
    ): Boolean =
        installedSigners.isNotEmpty() && downloadedSigners.isNotEmpty() && when {
            installedSigners == downloadedSigners -> true
            installedSigners.size == 1 && downloadedSigners.size == 1 ->
                installedSigners.single() in downloadedHistory
            else -> false
        }
}
