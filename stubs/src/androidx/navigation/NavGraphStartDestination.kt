// Stands in for NavGraph.startDestinationId of later navigation-common releases (2.4+, whose
// class path is not served with the 2.3.5 runtime): the served getStartDestination().
@file:JvmName("NavGraphStartDestinationKt")
package androidx.navigation

val NavGraph.startDestinationId: Int
    get() = startDestination
