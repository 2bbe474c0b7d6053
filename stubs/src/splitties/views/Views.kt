// Stands in for splitties' views (not served): the members the program calls.
@file:JvmName("ViewsKt")
package splitties.views

import android.graphics.drawable.ColorDrawable
import android.view.View

var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color ?: 0
    set(value) = setBackgroundColor(value)
