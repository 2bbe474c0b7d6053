/*
 * Rebuilds composition text from the typed composition and an apostrophe-separated pinyin comment.
 * Characters above U+00FF are kept in front. Each typed segment is then paired with its pinyin
 * syllable and written with apostrophes between syllables. Without a comment, the composition is
 * returned unchanged.
 */
package com.valmetia.inputmethod.util

import android.text.SpannableStringBuilder
import android.text.SpannedString

object QwertyPinYinUtils {
    fun getQwertyComposition(composition: String, comment: String): String {
        if (comment.isEmpty()) return composition  // 没有拼音信息，直接返回
        // 提取 composition 中的单字节字符（字母与分隔符）
        val sequence = composition.filter { it <= '\u00ff' }
        val compositionList = Regex("'").split(sequence)
        val comments = comment.split("'")
        val builder = SpannableStringBuilder()
        // 先添加已上屏的汉字部分
        builder.append(composition.filter { it > '\u00ff' })
        // zip stops at the shorter list, so extra syllables or segments are dropped; e.g.
        // composition 你nihao with comment ni'hao gives one pair (ni, nihao), whose common prefix
        // ni and remainder hao yield 你ni'hao.
        comments.zip(compositionList).forEach { (pinyin, compo) ->
            when {
                // 拼音与composition完全匹配，直接添加分隔符
                compo == pinyin -> {
                    builder.append(pinyin).append("\'")
                }
                // 拼音以compo开头（如compo为piny、comment为pinyin，只取piny部分）
                pinyin.startsWith(compo) -> {
                    val underlinedPart = pinyin.substring(0, compo.length)
                    builder.append(underlinedPart).append("\'")
                }
                // 其他情况（compo与pinyin无包含关系）
                else -> {
                    // 找出compo和pinyin的共同前缀
                    val common = compo.zip(pinyin).takeWhile { (a, b) -> a == b }.joinToString("") { it.first.toString() }
                    // 剩余的compo字母部分
                    val remainingCompo = compo.removePrefix(common)
                    builder.append(common).append("\'")
                    builder.append(remainingCompo)
                }
            }
        }
        return SpannedString(builder).toString()
    }
}
