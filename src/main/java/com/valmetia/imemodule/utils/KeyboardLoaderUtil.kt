package com.valmetia.imemodule.utils

/**
 * The settings screens call this when a setting changes the keyboards' sizes. Keyboards are built
 * anew (SoftKeyboardLayouts.build) each time one is switched to: nothing is cached, so there is nothing
 * to clear.
 */
class KeyboardLoaderUtil private constructor() {
    fun clearKeyboardMap() {}

    companion object {
        private val instance = KeyboardLoaderUtil()

        fun getInstance(): KeyboardLoaderUtil = instance
    }
}
