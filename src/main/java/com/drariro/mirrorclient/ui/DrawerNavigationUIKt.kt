package com.drariro.mirrorclient.ui

import androidx.navigation.NavController
import com.mikepenz.materialdrawer.Drawer

/**
 * Setup a Drawer for use with a [NavController]. This will automatically
 * connect [NavigationDrawerItem]'s IDs to destination IDs via
 * [NavController.navigate]. If the items ID's match a
 * destination's ID, the drawer item will automatically be selected when the destination
 * is changed. Finally, this sets up a [NavController.addOnDestinationChangedListener]
 * to update the checked item in the drawer as the back stack changes to stay in sync.
 *
 * If you need customized behavior on top of what this method provides, define your
 * own [Drawer.OnDrawerItemClickListener] and have it call [performNavigation].
 */
@ExperimentalNavController
fun Drawer.setupWithNavController(navController: NavController, closeOnClick: Boolean) =
    DrawerNavigationUI.setupWithNavController(this, navController, closeOnClick)
