/*
 * Gives the text before the cursor with the active composition removed from its end.
 */
package com.valmetia.imemodule.service

/** 从输入框光标前文中剥离当前组合态。 */
object EditorTextContextPolicy {
    /** 返回不包含当前组合态的稳定前文。 */
    fun stableTextBeforeCursor(
        textBeforeCursor: String,
        activeComposition: String?,
    ): String {
        val composition = activeComposition.orEmpty()
        // For example, "abcni" with composition "ni" gives "abc"; a null or empty composition, or
        // one not at the end, returns the text unchanged.
        return if (composition.isNotEmpty() && textBeforeCursor.endsWith(composition)) {
            textBeforeCursor.dropLast(composition.length)
        } else {
            textBeforeCursor
        }
    }

}
