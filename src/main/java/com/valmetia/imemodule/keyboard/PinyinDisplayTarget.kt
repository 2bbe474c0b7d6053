/*
 * Places where the pinyin composition can be shown: the editor or the candidate bar.
 */
package com.valmetia.imemodule.keyboard

enum class PinyinDisplayTarget {
    INPUT_FIELD,
    CANDIDATE_BAR,
}
