/*
 * Network features are allowed exactly when standalone mode is disabled.
 */
package com.valmetia.imemodule.network

object NetworkFeaturePolicy {
    fun isNetworkAllowed(standaloneModeEnabled: Boolean): Boolean = !standaloneModeEnabled
}
