/*
 * Unchecked exception pairing an AssistantErrorCode with a message, so failures can be matched by
 * code.
 */
package com.valmetia.imemodule.assistant

data class AssistantFailure(
    val code: AssistantErrorCode,
    override val message: String
) : RuntimeException(message)
