/*
 * Recognizes a handwritten Chinese character by comparing drawn strokes with a repository of
 * characters read from a binary stream. recognize scales the ink into a 0–255 square and splits
 * each stroke at its bends into sub-strokes, each with a direction, a length and a center on a
 * 16×16 grid. Repository characters whose stroke and sub-stroke counts fall within a looseness
 * window are scored by a dynamic-programming alignment. The survivors are kept in a short sorted
 * list that the candidate ranker orders. The alignment writes into one score matrix held by the
 * instance, so calls to recognize on the same instance must not overlap.
 */
package com.valmetia.inputmethod.handwriting

import java.io.IOException
import java.io.InputStream
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Instances come only from the companion's load functions; the repository and ranker never change
 * afterwards.
 */
class HanziLookupRecognizer private constructor(
    private val repository: List<RepositoryCharacter>,
    private val candidateRanker: HandwritingCandidateRanker
) {
    private data class Point(val x: Float, val y: Float)
    private data class Bounds(val top: Float, val bottom: Float, val left: Float, val right: Float)

    /**
     * Direction spans a full turn as 0..255, length is 0..255 relative to the drawing's diagonal,
     * and the center is on a 0..15 grid per axis.
     */
    private data class InputSubStroke(
        val direction: Int,
        val length: Int,
        val centerX: Int,
        val centerY: Int
    )

    /**
     * subStrokes holds SUB_STROKE_BYTES bytes per sub-stroke (direction, length, packed position),
     * so its size divided by three is the sub-stroke count.
     */
    private data class RepositoryCharacter(
        val hanzi: Char,
        val strokeCount: Int,
        val subStrokes: ByteArray
    )

    private data class AnalyzedCharacter(
        val strokeCount: Int,
        val subStrokes: List<InputSubStroke>
    )

    data class Match(
        val hanzi: Char,
        val score: Float
    )

    /**
     * A cubic Bézier curve used as a function y(x); the bisection in yAtX assumes x grows as the
     * curve parameter grows.
     */
    private class CubicCurve(
        private val x1: Float,
        private val y1: Float,
        private val x2: Float,
        private val y2: Float,
        private val x3: Float,
        private val y3: Float,
        private val x4: Float,
        private val y4: Float
    ) {
        // Bisects the curve parameter until its x matches the target, then evaluates y there.
        fun yAtX(targetX: Float): Float {
            var min = 0f
            var max = 1f
            repeat(CURVE_SEARCH_ITERATIONS) {
                val t = (min + max) / 2f
                if (xAt(t) < targetX) {
                    min = t
                } else {
                    max = t
                }
            }
            return valueAt((min + max) / 2f, y1, y2, y3, y4)
        }

        private fun xAt(t: Float): Float = valueAt(t, x1, x2, x3, x4)

        /**
         * Cubic Bernstein form: t = 0 yields p1 and t = 1 yields p4.
         */
        private fun valueAt(t: Float, p1: Float, p2: Float, p3: Float, p4: Float): Float {
            val inverse = 1f - t
            return inverse * inverse * inverse * p1 +
                3f * inverse * inverse * t * p2 +
                3f * inverse * t * t * p3 +
                t * t * t * p4
        }
    }

    /**
     * Cell [i][j] holds the best alignment score of the first i input sub-strokes against the
     * first j repository sub-strokes; 65×65 covers up to 64 sub-strokes on each side plus the
     * empty prefix.
     */
    private val scoreMatrix = Array(MAX_CHARACTER_SUB_STROKE_COUNT + 1) {
        FloatArray(MAX_CHARACTER_SUB_STROKE_COUNT + 1)
    }

    /**
     * Indexed by the absolute direction difference 0..255; the curve is 1 at both ends because
     * directions wrap, so a difference of 255 is almost the same heading, while the dip in between
     * can go negative.
     */
    private val directionScoreTable = scoreTable(
        CubicCurve(0f, 1f, 0.5f, 1f, 0.25f, -2f, 1f, 1f),
        DIRECTION_SCORE_SAMPLES
    )

    /**
     * Indexed by the shorter/longer length ratio scaled to 0..128; the curve rises from 0 at ratio
     * 0 toward 1 for equal lengths.
     */
    private val lengthScoreTable = scoreTable(
        CubicCurve(0f, 0f, 0.25f, 1f, 0.75f, 1f, 1f, 1f),
        LENGTH_SCORE_SAMPLES
    )

    /**
     * Indexed by the squared distance between grid centers; 25 (five cells apart) gives 1 − 5/22 ≈
     * 0.77, and the largest possible, 450, still gives about 0.04.
     */
    private val positionScoreTable = FloatArray(POSITION_SCORE_SAMPLES) { index ->
        1f - sqrt(index.toFloat()) / 22f
    }

    internal val characterCount: Int get() = repository.size

    fun recognize(
        strokes: List<List<InkPoint>>,
        canvasWidth: Int,
        canvasHeight: Int,
        limit: Int
    ): List<Match> {
        if (limit <= 0) return emptyList()
        val normalizedInput = normalize(strokes, canvasWidth, canvasHeight)
        if (normalizedInput.isEmpty()) return emptyList()

        val input = analyze(normalizedInput)
        if (input.subStrokes.isEmpty()) return emptyList()
        initializeScoreMatrix()

        val inputStrokeCount = input.strokeCount
        val inputSubStrokeCount = input.subStrokes.size
        // For example four input strokes give a looseness of about 2, so only characters with 2 to
        // 6 strokes are scored.
        val strokeCountLooseness = strokeCountLooseness(inputStrokeCount)
        val minimumStrokeCount = (inputStrokeCount - strokeCountLooseness).coerceAtLeast(1)
        val maximumStrokeCount = (inputStrokeCount + strokeCountLooseness)
            .coerceAtMost(MAX_CHARACTER_STROKE_COUNT)
        val subStrokeCountLooseness = subStrokeCountLooseness(inputSubStrokeCount)
        val minimumSubStrokeCount = (inputSubStrokeCount - subStrokeCountLooseness)
            .coerceAtLeast(1)
        val maximumSubStrokeCount = (inputSubStrokeCount + subStrokeCountLooseness)
            .coerceAtMost(MAX_CHARACTER_SUB_STROKE_COUNT)
        // The score matrix holds at most MAX_CHARACTER_SUB_STROKE_COUNT input sub-strokes.
        val inputSubStrokes = input.subStrokes.take(MAX_CHARACTER_SUB_STROKE_COUNT)
        val matches = ArrayList<Match>(limit)
        for (character in repository) {
            val characterSubStrokeCount = character.subStrokes.size / SUB_STROKE_BYTES
            if (
                character.strokeCount !in minimumStrokeCount..maximumStrokeCount ||
                characterSubStrokeCount !in minimumSubStrokeCount..maximumSubStrokeCount
            ) {
                continue
            }

            var score = computeMatchScore(inputSubStrokes, subStrokeCountLooseness, character)
            // The bonus shrinks as the stroke count grows: four strokes give (10 − 4) × 0.1 / 10 =
            // 0.06, so the score is multiplied by 1.06.
            if (inputStrokeCount == character.strokeCount && inputStrokeCount < CORRECT_NUM_STROKES_CAP) {
                val bonus = (CORRECT_NUM_STROKES_CAP - inputStrokeCount)
                    .coerceAtLeast(0) * CORRECT_NUM_STROKES_BONUS / CORRECT_NUM_STROKES_CAP
                score += bonus * score
            }
            fileMatch(matches, Match(character.hanzi, score), limit)
        }

        // The final order is left to the candidate ranker; matches already hold at most limit
        // entries.
        return candidateRanker.rank(matches)
    }

    /**
     * Scales by the longer canvas side so the aspect ratio is kept. On a 1080×720 canvas, x = 540
     * becomes 127.5, which rounds to 128. Empty strokes are dropped, and single points are
     * doubled, so every kept stroke has at least two points.
     */
    private fun normalize(
        inputStrokes: List<List<InkPoint>>,
        canvasWidth: Int,
        canvasHeight: Int
    ): List<List<Point>> {
        // Clamping to 1 keeps a zero-sized canvas from dividing by zero.
        val sourceSize = max(canvasWidth, canvasHeight).coerceAtLeast(1)
        val scale = NORMALIZED_CANVAS_SIZE / sourceSize
        return inputStrokes.mapNotNull { stroke ->
            val points = stroke.map { point ->
                Point(
                    x = (point.x * scale).roundToInt().coerceIn(0, 255).toFloat(),
                    y = (point.y * scale).roundToInt().coerceIn(0, 255).toFloat()
                )
            }
            when (points.size) {
                0 -> null
                1 -> listOf(points[0], points[0])
                else -> points
            }
        }
    }

    /**
     * strokeCount counts the strokes that survived normalize. previousPivot starts at 0, so each
     * stroke's first sub-stroke begins at its first point even if pivotIndexes dropped index 0.
     */
    private fun analyze(strokes: List<List<Point>>): AnalyzedCharacter {
        val bounds = bounds(strokes)
        val subStrokes = mutableListOf<InputSubStroke>()
        for (stroke in strokes) {
            val pivotIndexes = pivotIndexes(stroke)
            var previousPivot = 0
            for (pivot in pivotIndexes) {
                if (pivot == previousPivot) continue
                val start = stroke[previousPivot]
                val end = stroke[pivot]
                // Radians in 0..2π become 0..256; a segment toward larger x gives 0 and one toward
                // smaller y gives 64.
                var direction = (direction(start, end) * 256f / PI.toFloat() / 2f)
                    .roundToInt()
                // A full turn of 2π rounds to 256, which is the same heading as 0.
                if (direction >= 256) direction = 0
                val normalizedLength = (normalizedDistance(start, end, bounds) * 255f)
                    .roundToInt()
                // Shared bounds place every sub-stroke of the character in one common frame.
                val center = normalizedCenter(start, end, bounds)
                subStrokes.add(
                    InputSubStroke(
                        direction = direction.coerceIn(0, 255),
                        length = normalizedLength.coerceIn(0, 255),
                        centerX = (center.first * 15f).roundToInt().coerceIn(0, 15),
                        centerY = (center.second * 15f).roundToInt().coerceIn(0, 15)
                    )
                )
                previousPivot = pivot
            }
        }
        return AnalyzedCharacter(strokes.size, subStrokes)
    }

    // Marks the points where the stroke bends enough to start a new sub-stroke.
    private fun pivotIndexes(stroke: List<Point>): List<Int> {
        // With two points, the whole stroke becomes a single sub-stroke.
        if (stroke.size <= 2) return listOf(0, stroke.lastIndex)

        val pivots = BooleanArray(stroke.size)
        pivots[0] = true
        var previous = 0
        var lastPivot = 0
        var current = 1
        var lastPivotLength = distance(stroke[lastPivot], stroke[current])
        var localTraveledLength = lastPivotLength
        for (i in 2 until stroke.size) {
            val point = stroke[i]
            val currentSegmentLength = distance(stroke[current], point)
            localTraveledLength += currentSegmentLength
            lastPivotLength += currentSegmentLength
            val previousDistance = distance(stroke[previous], point)
            val lastPivotDistance = distance(stroke[lastPivot], point)
            // The first test catches a sharp bend around current: the path from previous through
            // current to point exceeds 1.1 times the direct distance. The second catches a gradual
            // curve since the last pivot.
            if (
                localTraveledLength > MAX_LOCAL_LENGTH_RATIO * previousDistance ||
                lastPivotLength > MAX_RUNNING_LENGTH_RATIO * lastPivotDistance
            ) {
                // A pivot right before the new one is dropped when the segment between them is
                // under 12.5 units, so tiny sub-strokes merge into their neighbours.
                if (pivots[previous] && distance(stroke[previous], stroke[current]) < MIN_SEGMENT_LENGTH) {
                    pivots[previous] = false
                }
                pivots[current] = true
                lastPivot = current
                lastPivotLength = currentSegmentLength
            }
            previous = current
            current = i
            localTraveledLength = currentSegmentLength
        }
        // The last point always ends a sub-stroke; the following check drops a too-close pivot
        // just before it, unless that pivot is the first point.
        pivots[current] = true
        if (
            previous != 0 &&
            pivots[previous] &&
            distance(stroke[previous], stroke[current]) < MIN_SEGMENT_LENGTH
        ) {
            pivots[previous] = false
        }
        return pivots.indices.filter { pivots[it] }
    }

    /**
     * normalize keeps only non-empty strokes, so the bounds are always finite here.
     */
    private fun bounds(strokes: List<List<Point>>): Bounds {
        var top = Float.MAX_VALUE
        var bottom = -Float.MAX_VALUE
        var left = Float.MAX_VALUE
        var right = -Float.MAX_VALUE
        for (stroke in strokes) {
            for (point in stroke) {
                top = min(top, point.y)
                bottom = max(bottom, point.y)
                left = min(left, point.x)
                right = max(right, point.x)
            }
        }
        return Bounds(top, bottom, left, right)
    }

    /**
     * Divides by the diagonal of the bounding square: in a 200×100 drawing the diagonal is about
     * 282.8, so a 141.4-long segment gives 0.5, which analyze turns into length 128.
     */
    private fun normalizedDistance(start: Point, end: Point, bounds: Bounds): Float {
        val size = max(bounds.right - bounds.left, bounds.bottom - bounds.top).coerceAtLeast(1f)
        return (distance(start, end) / hypot(size, size).toFloat()).coerceAtMost(1f)
    }

    /**
     * Centers the shorter side inside the square: in a 200×100 drawing, a y midpoint 50 below the
     * top becomes 50 + 50 = 100, which is 0.5.
     */
    private fun normalizedCenter(start: Point, end: Point, bounds: Bounds): Pair<Float, Float> {
        val width = bounds.right - bounds.left
        val height = bounds.bottom - bounds.top
        val size = max(width, height).coerceAtLeast(1f)
        var centerX = (start.x + end.x) / 2f
        var centerY = (start.y + end.y) / 2f
        if (width > height) {
            centerX -= bounds.left
            centerY = centerY - bounds.top + (size - height) / 2f
        } else {
            centerX = centerX - bounds.left + (size - width) / 2f
            centerY -= bounds.top
        }
        return centerX / size to centerY / size
    }

    // Aligns input and repository sub-strokes with dynamic programming, allowing skips on either side.
    private fun computeMatchScore(
        input: List<InputSubStroke>,
        looseness: Int,
        character: RepositoryCharacter
    ): Float {
        // The stroke filter in recognize keeps this at or below 64, and input is cut to 64, so
        // every index stays inside scoreMatrix.
        val repositoryCount = character.subStrokes.size / SUB_STROKE_BYTES
        for (inputIndex in input.indices) {
            for (repositoryIndex in 0 until repositoryCount) {
                // Cells more than looseness apart get −Float.MAX_VALUE, so no winning path passes
                // through them.
                val score = if (abs(inputIndex - repositoryIndex) <= looseness) {
                    val offset = repositoryIndex * SUB_STROKE_BYTES
                    val direction = character.subStrokes[offset].unsigned()
                    val length = character.subStrokes[offset + 1].unsigned()
                    val position = character.subStrokes[offset + 2].unsigned()
                    // Skipping a sub-stroke costs 1.75 times its length as a fraction of 256, so
                    // long strokes are expensive to leave unmatched.
                    val skipInputPenalty = scoreMatrix[inputIndex][repositoryIndex + 1] -
                        SKIP_PENALTY_MULTIPLIER * input[inputIndex].length / 256f
                    val skipRepositoryPenalty = scoreMatrix[inputIndex + 1][repositoryIndex] -
                        SKIP_PENALTY_MULTIPLIER * length / 256f
                    val strokeScore = subStrokeScore(input[inputIndex], direction, length, position)
                    max(
                        scoreMatrix[inputIndex][repositoryIndex] + strokeScore,
                        max(skipInputPenalty, skipRepositoryPenalty)
                    )
                } else {
                    -Float.MAX_VALUE
                }
                // Only cells [i+1][j+1] are written, so the borders set by initializeScoreMatrix
                // stay intact. Cells left from a larger earlier character are never read.
                scoreMatrix[inputIndex + 1][repositoryIndex + 1] = score
            }
        }
        return scoreMatrix[input.size][repositoryCount]
    }

    private fun subStrokeScore(
        input: InputSubStroke,
        repositoryDirection: Int,
        repositoryLength: Int,
        repositoryPosition: Int
    ): Float {
        var directionScore = directionScoreTable[abs(input.direction - repositoryDirection)]
        // The shorter the input sub-stroke, the closer its direction score is pulled to 1: at
        // length 32, a score of 0.2 becomes 0.2 + 0.8 × 0.5 = 0.6, and at length 0 any
        // non-negative score becomes 1.
        if (input.length < SHORT_STROKE_LENGTH) {
            val shortStrokeRatio = 1f - input.length / SHORT_STROKE_LENGTH.toFloat()
            val increase = min(1f, 1f - directionScore) * shortStrokeRatio
            directionScore += increase
        }
        val longerLength = max(input.length, repositoryLength)
        val shorterLength = min(input.length, repositoryLength)
        // Two zero lengths count as equal and use the top index; otherwise input 64 against
        // repository 128 gives index 64.
        val normalizedLengthRatio = if (longerLength == 0) {
            LENGTH_SCORE_SAMPLES - 1
        } else {
            (
                shorterLength * (LENGTH_SCORE_SAMPLES - 1).toFloat() / longerLength
            ).roundToInt().coerceIn(0, LENGTH_SCORE_SAMPLES - 1)
        }
        val lengthScore = directionScore * lengthScoreTable[normalizedLengthRatio]
        // Repository position packs the center as x in the high nibble and y in the low nibble.
        val repositoryX = repositoryPosition ushr 4
        val repositoryY = repositoryPosition and 0xF
        val distance = (input.centerX - repositoryX) * (input.centerX - repositoryX) +
            (input.centerY - repositoryY) * (input.centerY - repositoryY)
        // The floor keeps the division below finite.
        val scorePenalty = positionScoreTable[distance.coerceAtMost(positionScoreTable.lastIndex)]
            .coerceAtLeast(0.001f)
        // Dividing a negative score by a penalty below 1 makes it more negative, so a distant
        // position lowers the score in both branches.
        return if (lengthScore > 0f) {
            lengthScore * scorePenalty
        } else {
            lengthScore / scorePenalty
        }
    }

    /**
     * Runs once per recognize, not per character: each character overwrites every interior cell it
     * reads, and the borders never change.
     */
    private fun initializeScoreMatrix() {
        for (row in scoreMatrix) row.fill(0f)
        // Each skipped sub-stroke at the edge costs −1.75 × 0.33 = −0.5775, so a path starting
        // after two skips begins at −1.155.
        val skipCost = -SKIP_PENALTY_MULTIPLIER * AVERAGE_SUB_STROKE_LENGTH
        for (i in scoreMatrix.indices) {
            scoreMatrix[i][0] = skipCost * i
            scoreMatrix[0][i] = skipCost * i
        }
    }

    /**
     * Samples at x = index / size, so the last entry lies just below x = 1.
     */
    private fun scoreTable(curve: CubicCurve, size: Int): FloatArray =
        FloatArray(size) { index -> curve.yAtX(index.toFloat() / size) }

    /**
     * The result sets the window of repository stroke counts; the end point 48 matches
     * MAX_CHARACTER_STROKE_COUNT.
     */
    private fun strokeCountLooseness(inputStrokeCount: Int): Int =
        CubicCurve(
            0f,
            0f,
            0.35f,
            inputStrokeCount * DEFAULT_LOOSENESS * 1.6f,
            0.6f,
            inputStrokeCount.toFloat(),
            1f,
            8f * 6f
        ).yAtX(DEFAULT_LOOSENESS).roundToInt()

    /**
     * The result is both the sub-stroke count window and the alignment band width. For example
     * eight sub-strokes give a looseness of about 3, so characters with 5 to 11 sub-strokes are
     * scored.
     */
    private fun subStrokeCountLooseness(inputSubStrokeCount: Int): Int {
        val startY = DEFAULT_LOOSENESS * inputSubStrokeCount
        return CubicCurve(
            0f,
            startY,
            0.4f,
            startY * 1.5f,
            0.75f,
            startY * 1.5f * 1.5f,
            1f,
            8f * 8f
        ).yAtX(DEFAULT_LOOSENESS).roundToInt()
    }

    // Keeps matches sorted by descending score, one entry per character, at most maxMatches long.
    private fun fileMatch(matches: MutableList<Match>, match: Match, maxMatches: Int) {
        // The same hanzi may occur more than once, but only its best score is kept.
        val existingIndex = matches.indexOfFirst { it.hanzi == match.hanzi }
        if (existingIndex >= 0) {
            if (match.score <= matches[existingIndex].score) return
            matches.removeAt(existingIndex)
        }
        // A full list accepts only a score above its lowest.
        if (matches.size == maxMatches && match.score <= matches.last().score) return

        // Inserting before the first strictly lower score keeps equal scores in arrival order.
        val insertIndex = matches.indexOfFirst { it.score < match.score }
        if (insertIndex >= 0) {
            matches.add(insertIndex, match)
        } else {
            matches.add(match)
        }
        if (matches.size > maxMatches) {
            matches.removeAt(matches.lastIndex)
        }
    }

    /**
     * atan2 returns values in −π..π, so the result lies in 0..2π.
     */
    private fun direction(start: Point, end: Point): Float =
        PI.toFloat() - atan2(start.y - end.y, start.x - end.x)

    private fun distance(start: Point, end: Point): Float =
        hypot(start.x - end.x, start.y - end.y).toFloat()

    private fun Byte.unsigned(): Int = toInt() and 0xFF

    companion object {
        @Throws(IOException::class)
        fun load(input: InputStream): HanziLookupRecognizer = load(input, null)

        @Throws(IOException::class)
        fun load(input: InputStream, frequencyInput: InputStream?): HanziLookupRecognizer {
            val reader = LittleEndianReader(input)
            val count = reader.readCount()
            val repository = ArrayList<RepositoryCharacter>(count)
            repeat(count) {
                val hanzi = reader.readUtf8Char()
                val strokeCount = reader.readUnsignedShort()
                val subStrokeCount = reader.readCount()
                val subStrokes = reader.readBytes(subStrokeCount * SUB_STROKE_BYTES)
                repository.add(RepositoryCharacter(hanzi, strokeCount, subStrokes))
            }
            val candidateRanker = frequencyInput?.let {
                HandwritingCandidateRanker.load(it) ?: HandwritingCandidateRanker.NONE
            } ?: HandwritingCandidateRanker.NONE
            return HanziLookupRecognizer(repository, candidateRanker)
        }

        private const val MAX_CHARACTER_STROKE_COUNT = 48
        /**
         * Also sizes scoreMatrix and caps how many input sub-strokes recognize aligns.
         */
        private const val MAX_CHARACTER_SUB_STROKE_COUNT = 64
        private const val SUB_STROKE_BYTES = 3
        private const val DIRECTION_SCORE_SAMPLES = 256
        private const val LENGTH_SCORE_SAMPLES = 129
        /**
         * 451 entries cover squared grid distances 0..450, since 15² + 15² = 450.
         */
        private const val POSITION_SCORE_SAMPLES = 22 * 20 + 11
        private const val NORMALIZED_CANVAS_SIZE = 255f
        /**
         * These three thresholds drive pivotIndexes; they are in units of the 0–255 normalized
         * canvas or are ratios of path length to straight distance.
         */
        private const val MAX_LOCAL_LENGTH_RATIO = 1.1f
        private const val MAX_RUNNING_LENGTH_RATIO = 1.09f
        private const val MIN_SEGMENT_LENGTH = 12.5f
        private const val DEFAULT_LOOSENESS = 0.25f
        private const val AVERAGE_SUB_STROKE_LENGTH = 0.33f
        /**
         * Used both for the matrix borders and for skips inside computeMatchScore.
         */
        private const val SKIP_PENALTY_MULTIPLIER = 1.75f
        private const val SHORT_STROKE_LENGTH = 64
        private const val CORRECT_NUM_STROKES_CAP = 10
        private const val CORRECT_NUM_STROKES_BONUS = 0.1f
        /**
         * Thirty-two halvings narrow t to about 2⁻³², finer than Float can resolve.
         */
        private const val CURVE_SEARCH_ITERATIONS = 32
    }
}
