// Stands in for splitties' views-dsl core (not served): its Ui interface, as the program uses it.
package splitties.views.dsl.core

import android.content.Context
import android.view.View

/** A piece of user interface built in code: its context and its root view. */
interface Ui {
    val ctx: Context
    val root: View
}
