/*
 * Turns a bitmap into a Result-wrapped OcrDocument; warmUp does nothing by default, while close
 * has no default.
 */
package com.valmetia.imemodule.communication.ocr

import android.graphics.Bitmap
import java.net.URISyntaxException

interface OcrEngine {
    suspend fun recognize(bitmap: Bitmap): Result<OcrDocument>
    @Throws(URISyntaxException::class)
    suspend fun warmUp() {}
    fun close()
}
