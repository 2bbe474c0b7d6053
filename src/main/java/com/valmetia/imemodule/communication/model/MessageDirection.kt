/*
 * Marks a message as sent by self, by the peer, or of undetermined direction.
 */
package com.valmetia.imemodule.communication.model

enum class MessageDirection {
    SELF,
    PEER,
    UNKNOWN,
}
