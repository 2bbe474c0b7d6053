/*
 * Immutable signed-in session: token, phone number and a user name that may be empty.
 */
package com.valmetia.imemodule.auth

data class AuthSession(
    val token: String,
    val phone: String,
    val userName: String,
)
