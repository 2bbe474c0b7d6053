/*
 * Produces helper-specific display wording. purpose maps a helper name to a one-line description.
 * status rewrites a few known status messages into wording for that helper. Null or unrecognised
 * names get generic wording, and the two customer-service names share the same text.
 */
package com.valmetia.imemodule.assistant

object HelperVoiceCopy {
    fun purpose(name: String?): String = when (name) {
        "客服", "金牌客服" -> "帮你接住情绪，把问题说清楚"
        "销冠" -> "帮你接住兴趣，自然推进下一步"
        "育儿师" -> "陪你理清孩子的问题，好好沟通"
        "恋爱大师" -> "帮你表达心意，也照顾彼此的感受"
        else -> "帮你理清思路，把话说得更合适"
    }

    /**
     * The message is matched first and the name second, so any message outside the listed ones
     * comes back unchanged whatever the name. Each pair of alternative messages produces the same
     * rewritten text.
     */
    fun status(name: String?, message: String): String = when (message) {
        "正在听你说" -> "正在听，慢慢说"
        "正在为你组织表达", "正在生成回复" -> when (name) {
            "客服", "金牌客服" -> "正在整理贴心的回应"
            "销冠" -> "正在琢磨怎么自然推进"
            "育儿师" -> "正在想怎么温柔沟通"
            "恋爱大师" -> "正在把心意写进话里"
            else -> "正在想怎么说更合适"
        }
        "告诉我你想怎么表达", "告诉我你的要求吧" -> when (name) {
            "客服", "金牌客服" -> "遇到什么问题了？"
            "销冠" -> "这次想怎么推进？"
            "育儿师" -> "聊聊孩子的情况吧"
            "恋爱大师" -> "想对 TA 说些什么？"
            else -> "说说你需要什么帮助"
        }
        else -> message
    }
}
