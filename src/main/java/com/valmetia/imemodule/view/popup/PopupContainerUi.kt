package com.valmetia.imemodule.view.popup

import android.content.Context
import android.graphics.Rect
import com.valmetia.imemodule.prefs.behavior.PopupMenuMode
import splitties.views.dsl.core.Ui

/**
 * A long-press popup above a key: [bounds] is the key's rectangle, [offsetX]/[offsetY] place the
 * popup's root relative to the key's left and top edges. The keyboard feeds it the finger's moves
 * ([onChangeFocus]) and, on release, commits what [onTrigger] returns.
 */
internal abstract class PopupContainerUi(
    final override val ctx: Context,
    val bounds: Rect,
    val onDismissSelf: (PopupContainerUi) -> Unit,
) : Ui {
    open var offsetX: Int = 0
    abstract val offsetY: Int

    abstract fun onGestureEvent(distanceX: Float)

    /** The finger moved to ([x], [y]); true when the popup dismissed itself. */
    abstract fun onChangeFocus(x: Float, y: Float): Boolean

    abstract fun onTrigger(): Pair<PopupMenuMode, String>
}
