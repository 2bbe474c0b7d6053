// Stands in for splitties' views-dsl-constraintlayout (not served): the members the program calls.
@file:JvmName("ConstraintLayoutDslKt")
package splitties.views.dsl.constraintlayout

import android.content.Context
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

fun Context.constraintLayout(init: ConstraintLayout.() -> Unit = {}): ConstraintLayout =
    ConstraintLayout(this).apply(init)

fun ConstraintLayout.lParams(
    width: Int = matchConstraints,
    height: Int = matchConstraints,
    init: ConstraintLayout.LayoutParams.() -> Unit = {}
): ConstraintLayout.LayoutParams = ConstraintLayout.LayoutParams(width, height).apply(init).apply { validate() }

val ConstraintLayout.matchConstraints: Int get() = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT

fun ConstraintLayout.LayoutParams.startOfParent() {
    startToStart = ConstraintLayout.LayoutParams.PARENT_ID
}

fun ConstraintLayout.LayoutParams.endOfParent() {
    endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
}

fun ConstraintLayout.LayoutParams.topOfParent() {
    topToTop = ConstraintLayout.LayoutParams.PARENT_ID
}

fun ConstraintLayout.LayoutParams.bottomOfParent() {
    bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
}

/** Places the view below [view], giving [view] an id first when it has none. */
fun ConstraintLayout.LayoutParams.below(view: View) {
    if (view.id == View.NO_ID) view.id = View.generateViewId()
    topToBottom = view.id
}
