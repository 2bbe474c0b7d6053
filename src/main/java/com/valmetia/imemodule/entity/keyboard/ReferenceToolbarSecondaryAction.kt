/*
 * Names two secondary toolbar actions: choosing a keyboard and restoring full size.
 */
package com.valmetia.imemodule.entity.keyboard

enum class ReferenceToolbarSecondaryAction {
    CHOOSE_KEYBOARD,
    RESTORE_FULL_SIZE,
}
