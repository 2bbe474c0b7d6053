/*
 * Finds chat-bubble rectangles in a screenshot by flood-filling matching pixels inside a band of
 * rows. detectSelf and detectPeer each pick a column window and a colour test, pass them to
 * detectSolid, then drop boxes whose position or size does not suit that side. detectSolid grows
 * 4-connected regions over a match mask and returns bounding boxes of the large, dense ones,
 * ordered by top.
 */
package com.valmetia.imemodule.communication.ocr

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect

object WeChatBubbleDetector {
    private const val CHAT_BUBBLE_SCAN_LEFT_FRACTION = 0.14f
    private const val PEER_BUBBLE_SCAN_LEFT_FRACTION = 0.11f
    private const val PEER_BUBBLE_SCAN_RIGHT_FRACTION = 0.75f
    private const val PEER_BUBBLE_MAX_CHROMA = 8
    private const val DARK_PEER_BUBBLE_MIN = 28
    private const val DARK_PEER_BUBBLE_MAX = 100
    private const val LIGHT_PEER_BUBBLE_MIN = 248
    private const val MIN_BUBBLE_WIDTH_FRACTION = 0.05f
    private const val MIN_BUBBLE_HEIGHT_FRACTION = 0.025f
    private const val MIN_BUBBLE_COMPONENT_AREA_FRACTION = 0.001f
    private const val MIN_PEER_BUBBLE_FILL_RATIO = 0.68f

    private const val MAX_BUBBLE_WIDTH_FRACTION = 0.82f
    private const val MAX_TEXT_BUBBLE_HEIGHT_FRACTION = 0.45f

    // Self bubbles must reach close to the right edge.
    private const val MIN_SELF_BUBBLE_RIGHT_FRACTION = 0.70f
    // Peer bubbles must start close to the left edge.
    private const val MAX_PEER_BUBBLE_LEFT_FRACTION = 0.35f

    /**
     * Green regions from 14% of the width rightward; for a 1080x2400 bitmap the scan starts at
     * column 151 and a kept box must end at or past column 756.
     */
    fun detectSelf(source: Bitmap, scanTop: Int, scanBottom: Int): List<Rect> {
        return detectSolid(
            source,
            (source.width * CHAT_BUBBLE_SCAN_LEFT_FRACTION).toInt(),
            source.width,
            scanTop,
            scanBottom,
            pixelMatches = ::isWeChatGreen
        ).filter { r ->
            // 要求 r.right 足够靠近右侧
            r.right >= (source.width * MIN_SELF_BUBBLE_RIGHT_FRACTION) &&
            r.width() <= source.width * MAX_BUBBLE_WIDTH_FRACTION &&
            r.height() <= source.height * MAX_TEXT_BUBBLE_HEIGHT_FRACTION
        }
    }

    /**
     * Near-grey regions between columns 118 and 810 of a 1080-wide bitmap; boxes must start at or
     * before column 378 and be at least 68% covered by matching pixels.
     */
    fun detectPeer(source: Bitmap, scanTop: Int, scanBottom: Int): List<Rect> {
        return detectSolid(
            source,
            (source.width * PEER_BUBBLE_SCAN_LEFT_FRACTION).toInt(),
            (source.width * PEER_BUBBLE_SCAN_RIGHT_FRACTION).toInt(),
            scanTop,
            scanBottom,
            minimumFillRatio = MIN_PEER_BUBBLE_FILL_RATIO,
            pixelMatches = ::isWeChatPeerBubble
        ).filter { r -> 
            r.left <= source.width * MAX_PEER_BUBBLE_LEFT_FRACTION &&
            r.width() <= source.width * MAX_BUBBLE_WIDTH_FRACTION &&
            r.height() <= source.height * MAX_TEXT_BUBBLE_HEIGHT_FRACTION
        }
    }

    /**
     * Green must be at least 120 and lead red by 35 and blue by 15: (100,160,140) passes,
     * (100,160,150) fails on blue.
     */
    fun isWeChatGreen(color: Int): Boolean {
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        return g >= 120 && g - r >= 35 && g - b >= 15
    }

    private fun detectSolid(
        source: Bitmap,
        scanLeft: Int,
        scanRight: Int,
        scanTop: Int,
        scanBottom: Int,
        minimumFillRatio: Float = 0f,
        pixelMatches: (Int) -> Boolean
    ): List<Rect> {
        val width = source.width
        val height = source.height
        // scanTop and scanBottom are not clamped, so they must lie within 0..height or indexing
        // throws.
        val pixels = IntArray(width * height)
        source.getPixels(pixels, 0, width, 0, 0, width, height)

        // 预扫描建立布尔掩码，避免 BFS 中逐像素调用 lambda
        val mask = BooleanArray(pixels.size)
        val visited = BooleanArray(pixels.size)
        for (y in scanTop until scanBottom) {
            val rowOffset = y * width
            for (x in scanLeft until scanRight) {
                mask[rowOffset + x] = pixelMatches(pixels[rowOffset + x])
            }
        }

        // 预分配 BFS 队列，避免装箱开销
        val queue = IntArray(pixels.size)
        // For 1080x2400 this is 2592 pixels; the size checks below both scale with the bitmap
        // width, requiring at least 54 by 27.
        val minimumArea = (width * height * MIN_BUBBLE_COMPONENT_AREA_FRACTION).toInt()

        val result = ArrayList<Rect>()
        for (startY in scanTop until scanBottom) {
            val startRow = startY * width
            for (startX in scanLeft until scanRight) {
                // Pixels outside the window keep a false mask entry, so they never seed or join a
                // component.
                if (!mask[startRow + startX] || visited[startRow + startX]) continue

                var head = 0
                var tail = 0
                queue[tail++] = startRow + startX
                // Marking on enqueue means each index enters the queue at most once, so the
                // bitmap-sized queue cannot overflow.
                visited[startRow + startX] = true

                fun tryVisit(nextIdx: Int) {
                    if (!visited[nextIdx] && mask[nextIdx]) {
                        visited[nextIdx] = true
                        queue[tail++] = nextIdx
                    }
                }

                var count = 0
                var minimumX = startX
                var maximumX = startX
                var minimumY = startY
                var maximumY = startY

                while (head < tail) {
                    val idx = queue[head++]
                    val px = idx % width
                    val py = idx / width
                    count += 1
                    minimumX = minOf(minimumX, px)
                    maximumX = maxOf(maximumX, px)
                    minimumY = minOf(minimumY, py)
                    maximumY = maxOf(maximumY, py)

                    // Bounds come from the window rather than the bitmap, so regions are cut at
                    // the window edge and the left step never wraps into the previous row.
                    if (px > scanLeft) tryVisit(idx - 1)
                    if (px + 1 < scanRight) tryVisit(idx + 1)
                    if (py > scanTop) tryVisit(idx - width)
                    if (py + 1 < scanBottom) tryVisit(idx + width)
                }

                val rect = Rect(minimumX, minimumY, maximumX + 1, maximumY + 1)
                // A solid rectangle gives 1 and an L shape less; coerceAtLeast only guards the
                // division.
                val fillRatio = count.toFloat() / (rect.width() * rect.height()).coerceAtLeast(1)
                if (count >= minimumArea &&
                    rect.width() >= width * MIN_BUBBLE_WIDTH_FRACTION &&
                    rect.height() >= width * MIN_BUBBLE_HEIGHT_FRACTION &&
                    fillRatio >= minimumFillRatio
                ) {
                    result.add(rect)
                }
            }
        }
        return result.sortedBy { it.top }
    }

    /**
     * Accepts near-neutral pixels, channel spread at most 8, that are dark (average 28 to 100) or
     * very light (248 up): (250,250,252) passes, (240,240,240) fails.
     */
    private fun isWeChatPeerBubble(color: Int): Boolean {
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        val spread = maxOf(r, g, b) - minOf(r, g, b)
        val brightness = (r + g + b) / 3
        return spread <= PEER_BUBBLE_MAX_CHROMA &&
            (brightness in DARK_PEER_BUBBLE_MIN..DARK_PEER_BUBBLE_MAX || brightness >= LIGHT_PEER_BUBBLE_MIN)
    }
}
