// Stands in for navigation-fragment-ktx (not served): Fragment.findNavController, handing on to
// the served Java API of navigation-fragment 2.3.5.
@file:JvmName("FragmentKt")
package androidx.navigation.fragment

import androidx.fragment.app.Fragment
import androidx.navigation.NavController

fun Fragment.findNavController(): NavController = NavHostFragment.findNavController(this)
