/*
 * Picks the right-side control, with association mode taking priority over expansion; each value
 * carries a drawable level.
 */
package com.valmetia.imemodule.view

enum class CandidateRightControl(val drawableLevel: Int) {
    EXPAND(0),
    COLLAPSE(1),
    DISMISS_ASSOCIATIONS(2);

    companion object {
        fun resolve(isAssociate: Boolean, isExpanded: Boolean): CandidateRightControl = when {
            isAssociate -> DISMISS_ASSOCIATIONS
            isExpanded -> COLLAPSE
            else -> EXPAND
        }
    }
}
