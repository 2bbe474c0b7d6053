package com.valmetia.inputmethod.handwriting

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

class HandwritingCandidateRankerTest {
    private val assets = File(System.getProperty("handwriting.assets") ?: "target/merged-assets/handwriting")

    @Test
    fun commonCharacterMovesUpOnlyAmongCloseShapeScores() {
        val ranker = File(assets, "character_frequency.bin").inputStream().use(HandwritingCandidateRanker::load)
        // 們 is traditional and absent from the simplified frequencies; 的 and 一 are the commonest.
        // 一 is more than 10% below the best shape score, so it keeps its place.
        val ranked = ranker.rank(
            listOf(
                HanziLookupRecognizer.Match('們', 10f),
                HanziLookupRecognizer.Match('的', 9.5f),
                HanziLookupRecognizer.Match('一', 8.9f)
            )
        )
        assertEquals(listOf('的', '們', '一'), ranked.map { it.hanzi })
    }
}
