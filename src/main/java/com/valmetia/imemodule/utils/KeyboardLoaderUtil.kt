package com.valmetia.imemodule.utils

import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the keyboards already built, by layout id, so switching back to a layout does not build it
 * again. Cleared when a setting changes their sizes.
 */
class KeyboardLoaderUtil private constructor() {
    private val keyboardMap = ConcurrentHashMap<Int, Any>()

    fun clearKeyboardMap() {
        keyboardMap.clear()
    }

    companion object {
        private val instance = KeyboardLoaderUtil()

        fun getInstance(): KeyboardLoaderUtil = instance
    }
}
