/*
 * Stands in for androidx.navigation:navigation-fragment-ktx, which this registry does not serve:
 * only the extension the program calls, over navigation-fragment's own NavHostFragment.
 */
@file:JvmName("FragmentKt")

package androidx.navigation.fragment

import androidx.fragment.app.Fragment
import androidx.navigation.NavController

fun Fragment.findNavController(): NavController = NavHostFragment.findNavController(this)
