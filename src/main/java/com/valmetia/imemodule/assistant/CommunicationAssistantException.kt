package com.valmetia.imemodule.assistant

/**
 * A failed assistant call. [httpCode] is the HTTP status or the envelope's code, [errorCode] the
 * service's error code and [phase] the step that failed.
 */
class CommunicationAssistantException(
    message: String,
    val httpCode: Int? = null,
    cause: Throwable? = null,
    val errorCode: String? = null,
    val phase: String? = null,
) : Exception(message, cause)
