/*
 * Encodes the held bitmap as JPEG at quality 90 into an in-memory byte array.
 */
package com.valmetia.imemodule.service

import android.graphics.Bitmap

import java.io.ByteArrayOutputStream

private class BitmapJpegEncoder(
    private val bitmap: Bitmap
) {
    operator fun invoke(): ByteArray {
        val bitmap = this.bitmap
        val outputStream = ByteArrayOutputStream()
        try {
            val compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
            // compress returns false when encoding fails, and that case throws
            // IllegalStateException instead of returning partial bytes.
            return if (compressed) {
                outputStream.toByteArray()
            } else {
                error("图片处理失败")
            }
        } finally {
            outputStream.close()
        }
    }
}
