/*
 * Server error with a provider code; falls back to a generic message.
 */
package com.valmetia.imemodule.voice.protocol

internal class DoubaoAsrServiceException(
    val providerCode: Int?,
    message: String?
) : Exception(message ?: "ASR service error")
