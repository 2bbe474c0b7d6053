/*
 * Decides where the pinyin composition text is shown and how it is formatted for the editor.
 * resolveTarget picks the input field or the candidate bar. showsCandidateBarComposition and
 * editorComposition then act on that choice and on the text.
 */
package com.valmetia.imemodule.keyboard

import com.valmetia.imemodule.prefs.behavior.PinyinDisplayMode

object PinyinDisplayPolicy {
    /**
     * INPUT_FIELD is returned only when every condition holds; for example, an empty composition
     * or a sensitive input falls back to CANDIDATE_BAR.
     */
    fun resolveTarget(
        mode: PinyinDisplayMode,
        schema: String,
        isChinese: Boolean,
        isAssociate: Boolean,
        isSensitiveInput: Boolean,
        composition: String,
    ): PinyinDisplayTarget =
        if (
            mode == PinyinDisplayMode.InputField &&
            isChinese &&
            !isAssociate &&
            !isSensitiveInput &&
            composition.isNotEmpty() &&
            isPinyinSchema(schema)
        ) {
            PinyinDisplayTarget.INPUT_FIELD
        } else {
            PinyinDisplayTarget.CANDIDATE_BAR
        }

    fun showsCandidateBarComposition(
        target: PinyinDisplayTarget,
        composition: String,
        isAssociate: Boolean,
    ): Boolean =
        target == PinyinDisplayTarget.CANDIDATE_BAR && !isAssociate && composition.isNotBlank()

    /**
     * Apostrophe separators become spaces and the ends are trimmed, so "ni'hao" gives "ni hao".
     */
    fun editorComposition(composition: String): String =
        composition.replace('\'', ' ').trim()

    /**
     * Only these exact schema names, plus any name starting with double_pinyin_, count as pinyin.
     */
    fun isPinyinSchema(schema: String): Boolean =
        schema == "t9_pinyin" ||
            schema == "pinyin" ||
            schema == "pinyin_corrected" ||
            schema == "pinyin_corrected_nogram" ||
            schema == "pinyin_octagram" ||
            schema.startsWith("double_pinyin_")
}
