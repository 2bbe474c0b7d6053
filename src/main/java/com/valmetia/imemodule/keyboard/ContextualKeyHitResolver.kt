/*
 * Maps a touch point on a soft keyboard to a key and returns the choice as a KeyHitDecision.
 * decide tries exact hits first: function-key hit rects, then letter keycap draw rects. Failing
 * those, a QWERTY touch inside the letter band ranks every letter by its distance in key pitches
 * minus a weighted share of a probability snapshot. Every other touch falls back to a direct
 * letter hit. Key geometry, row-derived action bounds and pitches are built once per geometry
 * revision and cached for later calls.
 */
package com.valmetia.imemodule.keyboard

import com.valmetia.imemodule.entity.keyboard.SoftKey
import kotlin.math.hypot

/**
 * Each lambda is called again on every decide, so it must return current state. The default
 * keyboardWidth is the largest hitRect right edge, or 0 when there are no keys.
 */
class ContextualKeyHitResolver(
    private val keys: () -> List<SoftKey>,
    private val context: () -> KeyInputContext,
    private val keyboardWidth: () -> Int = { keys().maxOfOrNull { it.hitRect.right } ?: 0 },
    private val geometryRevision: () -> Long = { 0L },
    private val probabilityProvider: KeyProbabilityProvider = KeyProbabilityProvider { it.probabilitySnapshot },
    private val probabilityWeight: Float = 0.5f
) {
    // Volatile lets geometrySnapshot read the cache without the lock. A whole snapshot replaces it
    // when the revision changes.
    @Volatile
    private var cachedGeometry: GeometrySnapshot? = null

    fun resolve(x: Int, y: Int): SoftKey? = decide(x, y).key

    fun decide(x: Int, y: Int): KeyHitDecision {
        val geometry = geometrySnapshot()
        val inputContext = context()
        // Function keys are checked first, so they win wherever their hit rect overlaps a letter.
        geometry.functionKeys.firstOrNull { it.containsHit(x, y) }?.let { key ->
            return decision(
                geometry,
                inputContext,
                key.key,
                KeyHitKind.FUNCTION,
                displayBounds = key.hitBounds
            )
        }
        // A touch on a drawn keycap is taken as is, before any distance ranking. On QWERTY the
        // bounds reported are the widened action bounds.
        geometry.letters.firstOrNull { it.containsDraw(x, y) }?.let { key ->
            return decision(
                geometry,
                inputContext,
                key.key,
                KeyHitKind.LETTER_KEYCAP,
                displayBounds = if (inputContext.isQwerty) key.actionBounds else key.hitBounds
            )
        }
        val directLetterHit = geometry.letters.firstOrNull { it.containsHit(x, y) }
        // Non-QWERTY layouts, and touches outside the letter band, only accept an exact hit-rect
        // match. The kind is NONE when nothing matches.
        if (!inputContext.isQwerty || !geometry.letterBounds.contains(x, y)) {
            return decision(
                geometry,
                inputContext,
                directLetterHit?.key,
                if (directLetterHit == null) KeyHitKind.NONE else KeyHitKind.DIRECT,
                displayBounds = directLetterHit?.hitBounds
            )
        }

        val ranked = rankedLetters(geometry, x, y, inputContext)
        // If ranking yields nothing, the direct hit-rect match is used instead.
        val selected = ranked.firstOrNull()?.key ?: directLetterHit?.key
        val selectedGeometry = geometry.letters.firstOrNull { it.key === selected }
        // Only Chinese, non-sensitive input exposes alternatives, which are up to MAX_ALTERNATIVES
        // of the best-scoring letters.
        val alternatives = if (inputContext.isChinese && !inputContext.isSensitive) {
            ranked.take(MAX_ALTERNATIVES).map {
                KeyAlternative(
                    keyCode = it.key.code,
                    normalizedDistance = it.normalizedDistance,
                    probability = it.probability
                )
            }
        } else {
            emptyList()
        }
        // The reported bounds are the selected key's action bounds passed through including with
        // the touch point.
        return decision(
            geometry = geometry,
            context = inputContext,
            key = selected,
            kind = if (selected == null) KeyHitKind.NONE else KeyHitKind.LETTER_AMBIGUITY,
            alternatives = alternatives,
            displayBounds = selectedGeometry?.actionBounds?.including(x, y)
        )
    }

    // Applies the same gates as decide, except that a non-QWERTY touch with a direct hit is still
    // ranked. limit is raised to at least 1, so a limit of 0 returns one key.
    internal fun rankedLetters(x: Int, y: Int, limit: Int = MAX_ALTERNATIVES): List<RankedKey> {
        val geometry = geometrySnapshot()
        if (geometry.functionKeys.any { it.containsHit(x, y) }) return emptyList()
        if (geometry.letters.isEmpty()) return emptyList()
        val inputContext = context()
        val hitDirectly = geometry.letters.any { it.containsHit(x, y) }
        if (!inputContext.isQwerty && !hitDirectly) return emptyList()
        if (inputContext.isQwerty && !geometry.letterBounds.contains(x, y)) return emptyList()
        return rankedLetters(geometry, x, y, inputContext).take(limit.coerceAtLeast(1))
    }

    private fun rankedLetters(
        geometry: GeometrySnapshot,
        x: Int,
        y: Int,
        inputContext: KeyInputContext
    ): List<RankedKey> {
        // Probabilities apply only to QWERTY Chinese non-sensitive input. They also need the
        // snapshot's compositionRevision to match the context, so a snapshot from another
        // composition is ignored.
        val probabilitySnapshot = if (inputContext.isQwerty && inputContext.isChinese && !inputContext.isSensitive) {
            probabilityProvider.probabilities(inputContext).takeIf {
                it.compositionRevision == inputContext.compositionRevision
            }
        } else {
            null
        }
        // The sum uses values clamped to 0..1. It is 0 when there is no snapshot or every value is
        // zero, and then every probability below becomes 0. Example: values 0.6, 0.9 and 1.5 clamp
        // and sum to 2.5, so the key with 1.5 gets 1.0 / 2.5 = 0.4.
        val probabilitySum = probabilitySnapshot?.probabilities
            ?.sumOf { it.coerceIn(0f, 1f).toDouble() }
            ?.toFloat()
            ?.takeIf { it > 0f }
            ?: 0f

        // Distances are measured in pitch units from the keycap centre. A touch 30 px right of a
        // centre on the same row, with pitchX 100, gives distance 0.3.
        return geometry.letters.map { key ->
            val dx = (x - key.drawCenterX) / geometry.pitchX
            val dy = (y - key.drawCenterY) / geometry.pitchY
            val distance = hypot(dx.toDouble(), dy.toDouble()).toFloat()
            val probability = probabilitySnapshot
                ?.probability(key.key.code)
                ?.coerceIn(0f, 1f)
                ?.let { value -> if (probabilitySum > 0f) value / probabilitySum else 0f }
                ?: 0f
            // Lower scores win. With weight 0.5, a key at distance 0.3 and probability 0.4 scores
            // 0.1, which beats a key at distance 0.2 with no probability (0.2).
            RankedKey(
                key = key.key,
                score = distance - probabilityWeight * probability,
                normalizedDistance = distance,
                probability = probability
            )
        }.sortedBy(RankedKey::score)
    }

    private fun decision(
        geometry: GeometrySnapshot,
        context: KeyInputContext,
        key: SoftKey?,
        kind: KeyHitKind,
        alternatives: List<KeyAlternative> = emptyList(),
        displayBounds: KeyHitBounds? = null
    ): KeyHitDecision = KeyHitDecision(
        key = key,
        kind = kind,
        alternatives = alternatives,
        geometryRevision = geometry.revision,
        compositionRevision = context.compositionRevision,
        acceptanceBounds = displayBounds
    )

    // The revision is read once, so the snapshot is tagged with the value it was built for. The
    // second check inside the lock stops two threads from both rebuilding for the same revision.
    private fun geometrySnapshot(): GeometrySnapshot {
        val revision = geometryRevision()
        cachedGeometry?.takeIf { it.revision == revision }?.let { return it }
        synchronized(this) {
            cachedGeometry?.takeIf { it.revision == revision }?.let { return it }
            return buildGeometry(revision).also { cachedGeometry = it }
        }
    }

    private fun buildGeometry(revision: Long): GeometrySnapshot {
        val snapshots = keys().map(::GeometryKey)
        val letters = snapshots.filter { it.key.isQwertyLetter() }
        val keyboardRight = keyboardWidth().coerceAtLeast(0)
        // The band spans the full keyboard width and the vertical extent of the letter rows. It is
        // all zeros when there are no letters or the width is 0.
        val letterBounds = if (letters.isEmpty() || keyboardRight == 0) {
            KeyHitBounds(0, 0, 0, 0)
        } else {
            KeyHitBounds(
                left = 0,
                top = letters.minOf { it.hitBounds.top },
                right = keyboardRight,
                bottom = letters.maxOf { it.hitBounds.bottom }
            )
        }
        val actionBoundsByKey = buildLetterActionBounds(letters, letterBounds)
        val actionLetters = letters.map { key ->
            key.copy(actionBounds = actionBoundsByKey[key.key] ?: key.hitBounds)
        }
        // Every key outside the letter code range counts as a function key.
        val functionKeys = snapshots.filterNot { it.key.isQwertyLetter() }
        return GeometrySnapshot(
            revision = revision,
            letters = actionLetters,
            functionKeys = functionKeys,
            letterBounds = letterBounds,
            pitchX = estimateHorizontalPitch(actionLetters),
            pitchY = estimateVerticalPitch(actionLetters)
        )
    }

    private fun buildLetterActionBounds(
        letters: List<GeometryKey>,
        letterBounds: KeyHitBounds
    ): Map<SoftKey, KeyHitBounds> {
        if (letters.isEmpty()) return emptyMap()

        val result = mutableMapOf<SoftKey, KeyHitBounds>()
        // Rows are grouped by the integer hit centre Y, so keys in one row must share it exactly.
        // The sorted map orders rows top to bottom.
        val rows = letters.groupBy { it.hitCenterY }
            .toSortedMap()
            .values
            .toList()
        rows.forEachIndexed { rowIndex, rowKeys ->
            val sortedRow = rowKeys.sortedBy { it.drawCenterX }
            val rowCenterY = sortedRow.first().hitCenterY
            // A row boundary is the midpoint between adjacent row centres, and the outer rows
            // extend to the band edges. Rows centred at 100 and 160 share the boundary 130.
            val top = rows.getOrNull(rowIndex - 1)
                ?.let { previous -> (previous.first().hitCenterY + rowCenterY) / 2 }
                ?: letterBounds.top
            val bottom = rows.getOrNull(rowIndex + 1)
                ?.let { next -> (rowCenterY + next.first().hitCenterY) / 2 }
                ?: letterBounds.bottom

            // Horizontal edges are midpoints between neighbouring draw centres, and the end keys
            // extend to 0 and the keyboard width. Each row therefore tiles the band with no gaps:
            // centres at 50 and 150 meet at 100.
            sortedRow.forEachIndexed { index, key ->
                val left = sortedRow.getOrNull(index - 1)
                    ?.let { previous -> ((previous.drawCenterX + key.drawCenterX) / 2f).toInt() }
                    ?: letterBounds.left
                val right = sortedRow.getOrNull(index + 1)
                    ?.let { next -> ((key.drawCenterX + next.drawCenterX) / 2f).toInt() }
                    ?: letterBounds.right
                result[key.key] = KeyHitBounds(left, top, right, bottom)
            }
        }
        return result
    }

    // Falls back in turn to the median positive centre gap within rows, then the first letter's
    // hit width (at least 1), then 1. Keeping the result positive prevents division by zero in
    // rankedLetters.
    private fun estimateHorizontalPitch(letters: List<GeometryKey>): Float {
        // Prefer the spacing between two reference keys that sit side by side.
        return centerDistance(letters, 34, 35)
            ?: medianPositiveDistance(letters.groupBy { it.hitCenterY }.values) { it.drawCenterX }
            ?: letters.firstOrNull()?.hitWidth?.toFloat()?.coerceAtLeast(1f)
            ?: 1f
    }

    // Treats all letters as one group, so zero gaps between keys in the same row are filtered out
    // and only the gaps between rows remain.
    private fun estimateVerticalPitch(letters: List<GeometryKey>): Float {
        // Prefer the spacing between two reference keys on adjacent rows.
        return centerDistance(letters, 35, 50)
            ?: medianPositiveDistance(listOf(letters)) { it.drawCenterY }
            ?: letters.firstOrNull()?.hitHeight?.toFloat()?.coerceAtLeast(1f)
            ?: 1f
    }

    private fun centerDistance(letters: List<GeometryKey>, firstCode: Int, secondCode: Int): Float? {
        val first = letters.firstOrNull { it.key.code == firstCode } ?: return null
        val second = letters.firstOrNull { it.key.code == secondCode } ?: return null
        val distance = hypot(
            (first.drawCenterX - second.drawCenterX).toDouble(),
            (first.drawCenterY - second.drawCenterY).toDouble()
        ).toFloat()
        // A zero distance gives null, so the next fallback in the chain is tried.
        return distance.takeIf { it > 0f }
    }

    private fun medianPositiveDistance(
        groups: Collection<List<GeometryKey>>,
        center: (GeometryKey) -> Float
    ): Float? {
        val distances = groups.flatMap { group ->
            group.sortedBy(center).zipWithNext { a, b -> center(b) - center(a) }
        }.filter { it > 0f }.sorted()
        // Takes the upper median. Gaps [80, 100, 100, 120] give index 2, which is 100. The result
        // is null when no positive gap exists.
        return distances.getOrNull(distances.size / 2)
    }

    // Copies the SoftKey rects into KeyHitBounds. actionBounds defaults to the hit bounds until
    // buildGeometry replaces it through copy.
    private data class GeometryKey(
        val key: SoftKey,
        val hitBounds: KeyHitBounds = KeyHitBounds(
            key.hitRect.left,
            key.hitRect.top,
            key.hitRect.right,
            key.hitRect.bottom
        ),
        val drawBounds: KeyHitBounds = KeyHitBounds(
            key.drawRect.left,
            key.drawRect.top,
            key.drawRect.right,
            key.drawRect.bottom
        ),
        val actionBounds: KeyHitBounds = hitBounds
    ) {
        val drawCenterX = (drawBounds.left + drawBounds.right) / 2f
        val drawCenterY = (drawBounds.top + drawBounds.bottom) / 2f
        /**
         * This is an integer because it serves as the exact row key in buildLetterActionBounds.
         */
        val hitCenterY = (hitBounds.top + hitBounds.bottom) / 2
        val hitWidth = hitBounds.right - hitBounds.left
        val hitHeight = hitBounds.bottom - hitBounds.top

        fun containsHit(x: Int, y: Int): Boolean = hitBounds.contains(x, y)
        fun containsDraw(x: Int, y: Int): Boolean = drawBounds.contains(x, y)
    }

    // Never changed after it is built, so one instance can be shared across threads through
    // cachedGeometry.
    private data class GeometrySnapshot(
        val revision: Long,
        val letters: List<GeometryKey>,
        val functionKeys: List<GeometryKey>,
        val letterBounds: KeyHitBounds,
        val pitchX: Float,
        val pitchY: Float
    )

    companion object {
        /**
         * Caps the alternatives list and sets the default ranking limit.
         */
        private const val MAX_ALTERNATIVES = 4
    }
}

// Key codes of the letters A..Z.
private fun SoftKey.isQwertyLetter(): Boolean = code in 29..54
