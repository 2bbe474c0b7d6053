/*
 * Kinds of visual region: title, own and peer bubbles, peer avatar.
 */
package com.valmetia.imemodule.communication.model

enum class VisualRegionType {
    TITLE,
    SELF_BUBBLE,
    PEER_BUBBLE,
    PEER_AVATAR
}
