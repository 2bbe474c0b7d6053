// Stands in for splitties' resources (not served): the members the program calls.
@file:JvmName("StyledResourcesKt")
package splitties.resources

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.core.content.ContextCompat

/** The colour the theme gives [attr]. */
fun Context.styledColor(@AttrRes attr: Int): Int {
    val value = TypedValue()
    theme.resolveAttribute(attr, value, true)
    return if (value.resourceId != 0) ContextCompat.getColor(this, value.resourceId) else value.data
}
