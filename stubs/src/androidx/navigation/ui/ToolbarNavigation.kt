// Stands in for navigation-ui-ktx (not served): Toolbar.setupWithNavController, handing on to the
// served Java API of navigation-ui 2.3.5.
@file:JvmName("ToolbarKt")
package androidx.navigation.ui

import androidx.appcompat.widget.Toolbar
import androidx.navigation.NavController

fun Toolbar.setupWithNavController(
    navController: NavController,
    configuration: AppBarConfiguration = AppBarConfiguration.Builder(navController.graph).build()
) {
    NavigationUI.setupWithNavController(this, navController, configuration)
}
