// Stands in for splitties' views-dsl core (not served): the members the program calls.
@file:JvmName("ViewDslKt")
package splitties.views.dsl.core

import android.view.View
import android.view.ViewGroup

/** Adds [view] with [lp] and returns it. */
fun <V : View> ViewGroup.add(view: V, lp: ViewGroup.LayoutParams): V = view.also { addView(it, lp) }

val View.matchParent: Int get() = ViewGroup.LayoutParams.MATCH_PARENT

val View.wrapContent: Int get() = ViewGroup.LayoutParams.WRAP_CONTENT
