package com.valmetia.inputmethod.handwriting

import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test

class HanziLookupRecognizerTest {
    private val assets = File(System.getProperty("handwriting.assets") ?: "target/merged-assets/handwriting")
    private val recognizer = File(assets, "mmah.bin").inputStream().buffered().use { model ->
        File(assets, "character_frequency.bin").inputStream().buffered().use { frequency ->
            HanziLookupRecognizer.load(model, frequency)
        }
    }

    // A stroke through the given points of a 300 x 300 pad, ten ink points per segment.
    private fun stroke(vararg corners: Pair<Int, Int>): List<InkPoint> =
        corners.toList().zipWithNext().flatMap { (from, to) ->
            (0 until 10).map { step ->
                InkPoint(
                    from.first + (to.first - from.first) * step / 10f,
                    from.second + (to.second - from.second) * step / 10f
                )
            }
        } + InkPoint(corners.last().first.toFloat(), corners.last().second.toFloat())

    private fun firstCandidates(vararg strokes: List<InkPoint>): List<Char> =
        recognizer.recognize(strokes.toList(), 300, 300, 20).take(5).map { it.hanzi }

    @Test
    fun oneHorizontalStrokeOffersYi() {
        assertTrue('一' in firstCandidates(stroke(40 to 150, 260 to 145)))
    }

    @Test
    fun crossedStrokesOfferShi() {
        assertTrue('十' in firstCandidates(stroke(40 to 130, 260 to 125), stroke(150 to 30, 152 to 280)))
    }

    @Test
    fun twoFallingStrokesOfferRen() {
        assertTrue(
            '人' in firstCandidates(
                stroke(150 to 30, 140 to 150, 40 to 270),
                stroke(145 to 130, 200 to 220, 270 to 270)
            )
        )
    }
}
