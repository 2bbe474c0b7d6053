/*
 * Three-way assistant role status; UNSUPPORTED is distinct from merely not granted.
 */
package com.valmetia.imemodule.ui.setup

enum class AssistantRoleState {
    GRANTED,
    NOT_GRANTED,
    UNSUPPORTED,
}
