// Stand-in for com.mikepenz.materialdrawer.util.ExperimentalNavController of materialdrawer-nav,
// the library part that no registry serves here: the marker that ui/DrawerNavigationUI.kt carries.
package com.mikepenz.materialdrawer.util

annotation class ExperimentalNavController
