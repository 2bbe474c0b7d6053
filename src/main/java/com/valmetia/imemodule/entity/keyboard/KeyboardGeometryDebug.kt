/*
 * Holds one global flag, false by default; @Volatile makes a write on one thread visible to
 * readers on others.
 */
package com.valmetia.imemodule.entity.keyboard

object KeyboardGeometryDebug {
    @Volatile
    var enabled = false
}
