/*
 * Lists the four load states a recognition panel can show.
 */
package com.valmetia.imemodule.communication.ui

enum class RecognitionPanelStatus {
    IDLE,
    LOADING,
    SUCCESS,
    ERROR,
}
