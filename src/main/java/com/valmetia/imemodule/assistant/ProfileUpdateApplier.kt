/*
 * Single-method interface that receives a ProfileUpdate to apply, so a lambda can implement it.
 */
package com.valmetia.imemodule.assistant

fun interface ProfileUpdateApplier {
    fun apply(update: ProfileUpdate)
}
