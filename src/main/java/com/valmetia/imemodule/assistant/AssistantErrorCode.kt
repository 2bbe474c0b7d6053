package com.valmetia.imemodule.assistant

/**
 * Why an assistant request failed; carried by [AssistantFailure].
 */
enum class AssistantErrorCode {
    UNSUPPORTED_PAGE,
    OCR_UNAVAILABLE,
    CUSTOMER_UNMATCHED,
    MODEL_SCHEMA_INVALID,
    MODEL_TIMEOUT,
}
