/*
 * Estimates chat layout geometry from a screenshot bitmap. The message area's top comes from
 * centered OCR title lines, and its bottom comes from the strongest horizontal color edge in the
 * lower part of the screen. A peer avatar square is then searched for near the left edge, beside
 * the first peer bubbles. detect computes the content bounds first, so the avatar search can stay
 * inside them, and then packs the title, bubble and avatar regions with their confidences into
 * ChatVisualEvidence. The object holds only constants, so nothing carries over between calls.
 */
package com.valmetia.imemodule.communication.ocr

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import com.valmetia.imemodule.communication.model.ChatVisualEvidence
import com.valmetia.imemodule.communication.model.IntBox
import com.valmetia.imemodule.communication.model.VisualRegion
import com.valmetia.imemodule.communication.model.VisualRegionType
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Detects chat layout geometry (content bounds, peer avatar) from a screenshot.
 */
internal object WeChatVisualStructureDetector {
    private const val MIN_AVATAR_CONFIDENCE = 0.30f
    private const val MAX_PEER_BUBBLES_FOR_AVATAR = 3
    /**
     * Scaled by bitmap width rather than height, like AVATAR_Y_SEARCH_FRACTION below.
     */
    private const val TITLE_TO_CONTENT_GAP_FRACTION = 0.015f
    private const val FALLBACK_CONTENT_TOP_FRACTION = 0.07f
    private const val MIN_CONTENT_TOP_FRACTION = 0.07f
    private const val MAX_CONTENT_TOP_FRACTION = 0.15f
    private const val COMPOSER_SEARCH_TOP_FRACTION = 0.72f
    private const val COMPOSER_SEARCH_BOTTOM_FRACTION = 0.97f
    private const val FALLBACK_CONTENT_BOTTOM_FRACTION = 0.88f
    /**
     * Sets the column step as width / 180, with a floor of 2; a 1080-wide bitmap gives a step of 6
     * and 180 samples per row.
     */
    private const val ROW_SAMPLE_COUNT = 180
    /**
     * Compared against colorDistance, the mean absolute RGB channel difference on a 0..255 scale.
     */
    private const val COMPOSER_EDGE_DISTANCE = 18f
    private const val MIN_COMPOSER_EDGE_COVERAGE = 0.42f

    private const val AVATAR_LEFT_FRACTION = 0.025f
    private const val AVATAR_Y_SEARCH_FRACTION = 0.018f
    private const val AVATAR_X_SEARCH_FRACTION = 0.008f
    private const val AVATAR_SIZE_FRACTION = 0.09f
    private const val AVATAR_SEARCH_STEP = 3
    private const val AVATAR_SAMPLE_GRID = 8

    fun detectContentBounds(source: Bitmap, titleLines: List<OcrLine>): IntBox {
        val top = detectContentTop(source, titleLines)
        // Clamping to top + 1 keeps the box at least one pixel tall when the composer row is not
        // found below the top.
        val bottom = detectComposerTop(source).coerceAtLeast(top + 1)
        return IntBox(0, top, source.width, bottom)
    }

    fun detect(
        source: Bitmap,
        titleRegion: Rect,
        titleLines: List<OcrLine>,
        selfBubbles: List<Rect>,
        peerBubbles: List<Rect>,
    ): ChatVisualEvidence {
        val contentBox = detectContentBounds(source, titleLines)
        val content = Rect(contentBox.left, contentBox.top, contentBox.right, contentBox.bottom)
        val avatar = detectPeerAvatar(source, peerBubbles, content)
        val regions = buildList {
            // A title region with no OCR lines still gets a region, but at the lower confidence.
            add(VisualRegion(VisualRegionType.TITLE, titleRegion.toIntBox(), if (titleLines.isEmpty()) 0.35f else 0.90f))
            selfBubbles.forEach { add(VisualRegion(VisualRegionType.SELF_BUBBLE, it.toIntBox(), 0.90f)) }
            peerBubbles.forEach { add(VisualRegion(VisualRegionType.PEER_BUBBLE, it.toIntBox(), 0.85f)) }
            if (avatar != null) add(VisualRegion(VisualRegionType.PEER_AVATAR, avatar.bounds.toIntBox(), avatar.confidence))
        }
        return ChatVisualEvidence(contentBox, regions, false)
    }

    /**
     * Example: height 2400, width 1080, centered title bottom 180 gives dynamicTop 180 + 16 = 196,
     * which lies inside [168, 360] and is returned unchanged.
     */
    private fun detectContentTop(source: Bitmap, titleLines: List<OcrLine>): Int {
        val fallbackTop = (source.height * FALLBACK_CONTENT_TOP_FRACTION).toInt()
        val centerLeft = (source.width * 0.25f).toInt()
        val centerRight = (source.width * 0.75f).toInt()
        // Only lines whose center x lies in the middle half of the width count, so text near the
        // side edges does not move the top.
        val centeredTitleLines = titleLines.filter { line ->
            line.bounds.centerX() in centerLeft..centerRight
        }
        val titleBottom = centeredTitleLines.maxOfOrNull { it.bounds.bottom } ?: return fallbackTop
        val dynamicTop = titleBottom + (source.width * TITLE_TO_CONTENT_GAP_FRACTION).toInt()
        val minTop = (source.height * MIN_CONTENT_TOP_FRACTION).toInt()
        val maxTop = (source.height * MAX_CONTENT_TOP_FRACTION).toInt()
        return dynamicTop.coerceIn(minTop, maxTop)
    }

    /**
     * Each row from 72% to 97% of the height is scored by the fraction of sampled columns that
     * differ from the pixel edgeOffset rows above. For a height of 2400 that scans rows 1728 until
     * 2328 with an offset of 4.
     */
    private fun detectComposerTop(source: Bitmap): Int {
        val fallbackBottom = (source.height * FALLBACK_CONTENT_BOTTOM_FRACTION).toInt()
        val startY = (source.height * COMPOSER_SEARCH_TOP_FRACTION).toInt()
        val endY = (source.height * COMPOSER_SEARCH_BOTTOM_FRACTION).toInt()
        val columnStep = max(2, source.width / ROW_SAMPLE_COUNT)
        val edgeOffset = max(2, source.height / 500)
        var bestY = -1
        var bestCoverage = 0f
        for (y in startY until endY) {
            var edgeSamples = 0
            var samples = 0
            for (x in 0 until source.width step columnStep) {
                val color = source.getPixel(x, y)
                val aboveColor = source.getPixel(x, y - edgeOffset)
                if (colorDistance(color, aboveColor) >= COMPOSER_EDGE_DISTANCE) edgeSamples++
                samples++
            }
            val coverage = edgeSamples.toFloat() / samples.coerceAtLeast(1)
            // The strict comparison keeps the earliest (highest) row when coverages tie.
            if (coverage > bestCoverage) {
                bestCoverage = coverage
                bestY = y
            }
        }
        // If no row reaches 42% coverage, the bottom falls back to 88% of the height.
        return if (bestCoverage >= MIN_COMPOSER_EDGE_COVERAGE) bestY else fallbackBottom
    }

    /**
     * Width 1080 gives a 97-pixel square, x from 19 to 35 and y within bubble.top ± 19, both in
     * steps of 3. That is 6 × 13 = 78 candidates per bubble, for up to three bubbles.
     */
    private fun detectPeerAvatar(
        source: Bitmap,
        peerBubbles: List<Rect>,
        content: Rect,
    ): AvatarCandidate? {
        if (peerBubbles.isEmpty()) return null
        val avatarSize = (source.width * AVATAR_SIZE_FRACTION).toInt().coerceAtLeast(1)
        val leftBase = (source.width * AVATAR_LEFT_FRACTION).toInt()
        val xRadius = (source.width * AVATAR_X_SEARCH_FRACTION).toInt()
        val yRadius = (source.width * AVATAR_Y_SEARCH_FRACTION).toInt()
        var best: AvatarCandidate? = null

        peerBubbles.take(MAX_PEER_BUBBLES_FOR_AVATAR).forEach { bubble ->
            for (left in (leftBase - xRadius)..(leftBase + xRadius) step AVATAR_SEARCH_STEP) {
                for (top in (bubble.top - yRadius)..(bubble.top + yRadius) step AVATAR_SEARCH_STEP) {
                    val candidate = Rect(left, top, left + avatarSize, top + avatarSize)
                    // A candidate must lie inside the bitmap horizontally and inside the content
                    // band vertically; otherwise it is not scored.
                    if (
                        candidate.left < 0 ||
                        candidate.top < content.top ||
                        candidate.right > source.width ||
                        candidate.bottom > content.bottom
                    ) {
                        continue
                    }
                    val score = avatarVisualScore(source, candidate)
                    val current = best
                    // Ties keep the earlier candidate, so earlier bubbles and smaller offsets win.
                    if (current == null || score > current.confidence) {
                        best = AvatarCandidate(candidate, score)
                    }
                }
            }
        }

        // Returns null unless the best score reaches 0.30.
        return best?.takeIf { it.confidence >= MIN_AVATAR_CONFIDENCE }
    }

    /**
     * Combines three parts, each clamped to [0, 1]. Luminance standard deviation over an 8×8 grid
     * of cell centers, divided by 64, gives texture. Mean per-pixel channel spread, divided by 64,
     * gives color. The edge contrast comes from boundaryContrast. A luminance standard deviation
     * of 32 adds 0.5 × 0.35 = 0.175.
     */
    private fun avatarVisualScore(source: Bitmap, rect: Rect): Float {
        val grid = AVATAR_SAMPLE_GRID
        val luminances = mutableListOf<Int>()
        var colorSpread = 0f
        for (gy in 0 until grid) {
            for (gx in 0 until grid) {
                // Samples the center of each grid cell; for width 97 and gx 0 the offset is (0.5 ×
                // 97 / 8) → 6. coerceIn keeps the point inside the rect.
                val x = rect.left + ((gx + 0.5f) * rect.width() / grid).toInt().coerceIn(0, rect.width() - 1)
                val y = rect.top + ((gy + 0.5f) * rect.height() / grid).toInt().coerceIn(0, rect.height() - 1)
                val color = source.getPixel(x, y)
                luminances += luminance(color)
                colorSpread += (maxOf(Color.red(color), Color.green(color), Color.blue(color)) -
                    minOf(Color.red(color), Color.green(color), Color.blue(color))).toFloat()
            }
        }
        val average = luminances.average()
        val variance = luminances.fold(0.0) { sum, value -> sum + (value - average) * (value - average) } / luminances.size
        val texture = (sqrt(variance) / 64.0).toFloat().coerceIn(0f, 1f)
        val colorScore = (colorSpread / luminances.size / 64f).coerceIn(0f, 1f)
        val boundaryScore = boundaryContrast(source, rect)
        return (texture * 0.35f + colorScore * 0.15f + boundaryScore * 0.5f).coerceIn(0f, 1f)
    }

    /**
     * Compares pixels ring pixels inside each edge with pixels ring pixels outside it, along all
     * four sides. A side is skipped when its outside pixel would fall off the bitmap. For width
     * 97, ring is 3 and the step is 8.
     */
    private fun boundaryContrast(source: Bitmap, rect: Rect): Float {
        var total = 0f
        var count = 0
        val ring = (rect.width() / 32).coerceAtLeast(2)
        for (x in (rect.left + ring) until (rect.right - ring) step (rect.width() / 12).coerceAtLeast(2)) {
            if (rect.top - ring >= 0) {
                total += colorDistance(source.getPixel(x, rect.top + ring), source.getPixel(x, rect.top - ring))
                count++
            }
            if (rect.bottom + ring < source.height) {
                total += colorDistance(source.getPixel(x, rect.bottom - ring), source.getPixel(x, rect.bottom + ring))
                count++
            }
        }
        for (y in (rect.top + ring) until (rect.bottom - ring) step (rect.width() / 12).coerceAtLeast(2)) {
            if (rect.left - ring >= 0) {
                total += colorDistance(source.getPixel(rect.left + ring, y), source.getPixel(rect.left - ring, y))
                count++
            }
            if (rect.right + ring < source.width) {
                total += colorDistance(source.getPixel(rect.right - ring, y), source.getPixel(rect.right + ring, y))
                count++
            }
        }
        // The mean distance is divided by 96 and clamped; if no side could be sampled, count is 0
        // and the result is 0.
        return (total / count.coerceAtLeast(1) / 96f).coerceIn(0f, 1f)
    }

    /**
     * Integer luma with weights 0.299, 0.587 and 0.114, in the range 0..255.
     */
    private fun luminance(color: Int): Int =
        (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000

    /**
     * Alpha is ignored; the result runs from 0 for identical colors to 255 for black against
     * white.
     */
    private fun colorDistance(first: Int, second: Int): Float {
        val red = kotlin.math.abs(Color.red(first) - Color.red(second))
        val green = kotlin.math.abs(Color.green(first) - Color.green(second))
        val blue = kotlin.math.abs(Color.blue(first) - Color.blue(second))
        return (red + green + blue) / 3f
    }

    private fun Rect.toIntBox(): IntBox = IntBox(left, top, right, bottom)

    /**
     * confidence holds the avatarVisualScore value, in the range [0, 1].
     */
    private data class AvatarCandidate(
        val bounds: Rect,
        val confidence: Float,
    )
}
