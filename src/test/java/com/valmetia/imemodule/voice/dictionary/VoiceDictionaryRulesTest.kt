package com.valmetia.imemodule.voice.dictionary

import com.valmetia.imemodule.voice.learning.VoiceCorrectionPair
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class VoiceDictionaryRulesTest {
    @Test
    fun batchParserSplitsNormalizesAndRejectsLongWords() {
        val result = VoiceDictionaryBatchParser.parse("GitHub、“微信支付”，github；一二三四五六七")
        assertEquals(listOf("GitHub", "微信支付"), result.words)
        assertEquals(1, result.invalidCount)
        assertTrue(result.hasDelimiter)
    }

    @Test
    fun correctionPairsMatchSpacedHanPhrasesByPinyin() {
        val pairs = listOf(VoiceCorrectionPair("有赞 微商城", "有赞微商城"))
        val result = VoiceCorrectionMapper.apply("请打开 有赞，微商城 或 油赞 为伤成 或 友好 为商城", pairs)
        assertEquals("请打开 有赞微商城 或 有赞微商城 或 友好 为商城", result.text)
        assertEquals(2, result.replacementCount)
    }

    @Test
    fun correctionPairCodecDropsPairsThatNormalizeToNothing() {
        val raw = VoiceCorrectionPairCodec.encode(
            listOf(VoiceCorrectionPair(" ＡＢＣ ", "abc"), VoiceCorrectionPair("微商程", "微商城"), VoiceCorrectionPair("x", "x")),
        )
        assertEquals(listOf(VoiceCorrectionPair("ABC", "abc"), VoiceCorrectionPair("微商程", "微商城")), VoiceCorrectionPairCodec.decode(raw))
    }
}
