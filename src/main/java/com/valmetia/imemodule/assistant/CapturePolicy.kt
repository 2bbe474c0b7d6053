/*
 * Answers whether capture is allowed for a source package and page type; either may be null.
 */
package com.valmetia.imemodule.assistant

interface CapturePolicy {
    fun canCapture(sourcePackage: String?, pageType: String?): Boolean
}
