/*
 * Seven plain constants naming commit origins; declaration order fixes their ordinals.
 */
package com.valmetia.inputmethod.association

enum class AssociationCommitOrigin {
    DECODING_CANDIDATE,
    SPACE_COMMIT,
    ENTER_COMMIT,
    DIRECT_TEXT,
    ASSOCIATION_CANDIDATE,
    VOICE,
    PASTE
}
