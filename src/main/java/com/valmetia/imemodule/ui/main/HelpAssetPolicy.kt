/*
 * Allows just three fixed help files plus PNG images with simple names directly under
 * /help/assets/.
 */
package com.valmetia.imemodule.ui.main

object HelpAssetPolicy {
    fun allowed(path: String): Boolean =
        path in listOf("/help/index.html", "/help/styles.css", "/help/app.js") ||
            Regex("/help/assets/[a-zA-Z0-9_-]+\\.png").matches(path)
}
