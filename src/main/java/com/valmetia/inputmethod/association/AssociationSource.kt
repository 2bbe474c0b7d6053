/*
 * Candidate origins; AssociationSelector routes only RIME picks through the engine.
 */
package com.valmetia.inputmethod.association

enum class AssociationSource {
    RIME,
    PREDICT,
    LOCAL_DATE,
    LOCAL_PUNCTUATION
}
