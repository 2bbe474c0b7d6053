/*
 * A one-method callback that receives each timing event and can be given as a lambda.
 */
package com.valmetia.imemodule.communication.ocr

fun interface VolcengineOcrTimingListener {
    fun onTiming(event: VolcengineOcrTimingEvent)
}
