// Stands in for splitties' dimensions (not served): the members the program calls.
@file:JvmName("DimensionsKt")
package splitties.dimensions

import android.view.View

/** [value] density-independent pixels in this view's display pixels. */
fun View.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
