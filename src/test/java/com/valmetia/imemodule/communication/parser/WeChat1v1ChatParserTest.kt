package com.valmetia.imemodule.communication.parser

import com.valmetia.imemodule.communication.model.IntBox
import com.valmetia.imemodule.communication.model.MessageDirection
import com.valmetia.imemodule.communication.model.OcrTextBlock
import com.valmetia.imemodule.communication.model.RecognizedMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WeChat1v1ChatParserTest {
    private fun block(text: String, left: Int, top: Int, right: Int) =
        OcrTextBlock(IntBox(left, top, right, top + 50), text, 0.95f)

    @Test
    fun readsTitleAndSidesAndDropsTimestamps() {
        val parsed = WeChat1v1ChatParser.parse(
            1080,
            2340,
            listOf(
                block("张三", 490, 150, 590),
                block("10:30", 490, 330, 590),
                block("你好，请问还有货吗", 180, 420, 620),
                block("有的，今天就能发", 520, 560, 900),
            ),
        )
        assertEquals("张三", parsed.peerNickname)
        assertTrue(parsed.pageSupported)
        assertEquals(
            listOf(MessageDirection.PEER to "你好，请问还有货吗", MessageDirection.SELF to "有的，今天就能发"),
            parsed.messages.map { it.direction to it.text },
        )
        // No avatar region was detected, so the crop is guessed from the first peer message.
        assertEquals(0.25f, parsed.avatarDetectionConfidence, 0f)
    }

    @Test
    fun groupChatKeepsTitleButReturnsNoMessages() {
        val parsed = WeChat1v1ChatParser.parse(
            1080,
            2340,
            listOf(block("家人群(5)", 440, 150, 640), block("你好，请问还有货吗", 180, 420, 620)),
        )
        assertEquals("家人群(5)", parsed.peerNickname)
        assertFalse(parsed.pageSupported)
        assertTrue(parsed.messages.isEmpty())
    }

    @Test
    fun overlapMergerDropsOnlyReliablyRepeatedMessages() {
        fun msg(text: String) = RecognizedMessage(MessageDirection.PEER, text, IntBox(0, 0, 10, 10), 0.9f)
        val merger = ConversationOverlapMerger()
        val earlier = listOf(msg("在吗"), msg("好的"), msg("明天发货"))
        assertEquals(
            listOf("几点到"),
            merger.appendNew(earlier, listOf(msg("好的"), msg("明天发货"), msg("几点到"))).map { it.text },
        )
        // One short message in common is not a reliable anchor, so nothing is dropped.
        assertEquals(2, merger.appendNew(earlier, listOf(msg("明天发货"), msg("几点到"))).size)
    }
}
