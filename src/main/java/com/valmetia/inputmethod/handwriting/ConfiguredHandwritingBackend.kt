/*
 * Builds the backend that asks MlKitHandwritingBackend first, then HanziLookupHandwritingBackend
 * when it returns no candidates.
 */
package com.valmetia.inputmethod.handwriting

fun configuredHandwritingBackend(): HandwritingRecognitionBackend {
    return FallbackHandwritingRecognitionBackend(
        primary = MlKitHandwritingBackend,
        fallback = HanziLookupHandwritingBackend
    )
}
