/*
 * Names the assistant panel's display states; nothing here enforces transitions between them.
 */
package com.valmetia.imemodule.assistant

enum class AssistantPanelState {
    IDLE,
    CAPTURING,
    GENERATING,
    SHOWING,
    ERROR
}
