/*
 * Stacks three heights from their parts, treating negative parts as zero: the content is the
 * keyboard, the input container adds the candidate strip, and the root adds bottom padding and
 * navigation inset.
 */
package com.valmetia.imemodule.entity.keyboard

object KeyboardHeightAdjustmentLayoutPolicy {
    data class Heights(
        val keyboardContentHeight: Int,
        val inputContainerHeight: Int,
        val rootHeight: Int,
    )

    fun resolve(
        keyboardHeight: Int,
        candidateHeight: Int,
        bottomPadding: Int,
        navigationInset: Int,
    ): Heights {
        val keyboardContentHeight = keyboardHeight.coerceAtLeast(0)
        val inputContainerHeight = keyboardContentHeight + candidateHeight.coerceAtLeast(0)
        /**
         * For example, inputs of 600, 162, 0 and 48 give 600, 762 and 810.
         */
        return Heights(
            keyboardContentHeight = keyboardContentHeight,
            inputContainerHeight = inputContainerHeight,
            rootHeight = inputContainerHeight + bottomPadding.coerceAtLeast(0) + navigationInset.coerceAtLeast(0),
        )
    }
}
