/*
 * IOException for authentication failures with an optional numeric code, where code 401 marks the
 * token as invalid.
 */
package com.valmetia.imemodule.auth

import java.io.IOException

class AuthException(
    message: String,
    val code: Int? = null,
    cause: Throwable? = null,
) : IOException(message, cause) {
    val isInvalidToken: Boolean
        get() = code == 401
}
