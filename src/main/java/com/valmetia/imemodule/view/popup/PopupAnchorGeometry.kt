package com.valmetia.imemodule.view.popup

import kotlin.math.roundToInt

/** Shared geometry for popup windows whose local coordinates are owned by a different view. */
object PopupAnchorGeometry {

    /**
     * Moves a coordinate through the shared window space, e.g. 10 + 100 - 40 = 70.
     */
    fun targetCoordinate(
        sourceLocalCoordinate: Int,
        sourceOriginInWindow: Int,
        targetOriginInWindow: Int,
    ): Int = sourceLocalCoordinate + sourceOriginInWindow - targetOriginInWindow

    fun popupTop(anchorTop: Int, popupHeight: Int): Int = anchorTop - popupHeight

    /** Distance from the anchor top to the host bottom, never negative. */
    fun bottomMarginToAnchor(hostBottomInWindow: Int, anchorTopInWindow: Int): Int =
        (hostBottomInWindow - anchorTopInWindow).coerceAtLeast(0)

    fun connectorLeft(
        sourceWidth: Int,
        popupOffsetX: Int,
        connectorWidth: Int,
        containerWidth: Int,
    ): Int {
        // Returns 0 when the connector has no width or does not fit, which also keeps the coerceIn
        // range below non-empty.
        if (connectorWidth <= 0 || containerWidth <= connectorWidth) return 0
        // E.g. width 100, offset 20, connector 16: 50 - 20 - 8 = 22.
        val sourceCenterInPopup = sourceWidth / 2f - popupOffsetX
        return (sourceCenterInPopup - connectorWidth / 2f)
            .roundToInt()
            .coerceIn(0, containerWidth - connectorWidth)
    }
}
