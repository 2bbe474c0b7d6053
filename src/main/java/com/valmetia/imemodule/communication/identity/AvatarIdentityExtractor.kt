/*
 * Turns a box on a bitmap into an AvatarIdentity. The box is clamped to the bitmap and cropped.
 * The crop is then scaled three ways: a 96x96 copy is encoded as PNG, and two tiny copies are
 * reduced to a 64-bit difference hash and a 64-bit average hash. hammingDistance compares two such
 * hashes by counting the bits that differ. Each intermediate bitmap is recycled in a finally block
 * unless it is the same object as its input.
 */
package com.valmetia.imemodule.communication.identity

import android.graphics.Bitmap
import com.valmetia.imemodule.communication.model.IntBox
import java.io.ByteArrayOutputStream

object AvatarIdentityExtractor {
    fun extract(source: Bitmap, box: IntBox?): AvatarIdentity? {
        // A null box yields no identity rather than an exception.
        val safe = box ?: return null
        val left = safe.left.coerceIn(0, source.width - 1)
        val top = safe.top.coerceIn(0, source.height - 1)
        // Clamping right and bottom against left + 1 and top + 1 keeps the crop at least one pixel
        // wide and tall. For example, left -5 and right 0 on a 200-wide bitmap become 0 and 1.
        val right = safe.right.coerceIn(left + 1, source.width)
        val bottom = safe.bottom.coerceIn(top + 1, source.height)
        val crop = Bitmap.createBitmap(source, left, top, right - left, bottom - top)
        try {
            val scaled = Bitmap.createScaledBitmap(crop, 96, 96, true)
            val dhashInput = Bitmap.createScaledBitmap(crop, 9, 8, true)
            val aHashInput = Bitmap.createScaledBitmap(crop, 8, 8, true)
            try {
                val png = ByteArrayOutputStream().also { output ->
                    scaled.compress(Bitmap.CompressFormat.PNG, 100, output)
                }.toByteArray()
                return AvatarIdentity(differenceHash(dhashInput), averageHash(aHashInput), png)
            } finally {
                // Android may return the input object itself from createScaledBitmap or
                // createBitmap, so these identity checks keep a shared bitmap from being recycled
                // while it is still in use.
                if (scaled !== crop) scaled.recycle()
                if (dhashInput !== crop) dhashInput.recycle()
                if (aHashInput !== crop) aHashInput.recycle()
            }
        } finally {
            if (crop !== source) crop.recycle()
        }
    }

    fun hammingDistance(left: Long, right: Long): Int = (left xor right).countOneBits()

    /**
     * Bit y*8+x is set when a pixel is brighter than its right neighbour, which is why the input
     * is 9 pixels wide.
     */
    private fun differenceHash(bitmap: Bitmap): Long {
        var hash = 0L
        var bit = 0
        repeat(8) { y ->
            repeat(8) { x ->
                val left = luminance(bitmap.getPixel(x, y))
                val right = luminance(bitmap.getPixel(x + 1, y))
                if (left > right) hash = hash or (1L shl bit)
                bit += 1
            }
        }
        return hash
    }

    /**
     * Bit i is set when the i-th pixel in row-major order is at or above the mean luminance of all
     * 64 pixels.
     */
    private fun averageHash(bitmap: Bitmap): Long {
        val values = IntArray(64)
        var index = 0
        repeat(8) { y ->
            repeat(8) { x -> values[index++] = luminance(bitmap.getPixel(x, y)) }
        }
        val average = values.average()
        return values.foldIndexed(0L) { bit, hash, value ->
            if (value >= average) hash or (1L shl bit) else hash
        }
    }

    private fun luminance(color: Int): Int {
        val red = color shr 16 and 0xff
        val green = color shr 8 and 0xff
        val blue = color and 0xff
        // The integer weights sum to 1000, which keeps the result in 0..255, and alpha is ignored.
        // Pure red gives 255*299/1000 = 76.
        return (red * 299 + green * 587 + blue * 114) / 1000
    }
}
