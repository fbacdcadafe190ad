package com.drariro.mirrorclient.ui

import android.os.Bundle
import android.view.View
import androidx.annotation.IdRes
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.model.NavigationDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem
import java.lang.ref.WeakReference

@ExperimentalNavController
@com.mikepenz.materialdrawer.util.ExperimentalNavController
object DrawerNavigationUI {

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
    fun setupWithNavController(drawer: Drawer, navController: NavController, closeOnClick: Boolean) {
        drawer.onDrawerItemClickListener = object : Drawer.OnDrawerItemClickListener {
            override fun onItemClick(view: View?, position: Int, drawerItem: IDrawerItem<*>): Boolean {
                val handled = drawerItem.performNavigation(navController)
                // The drawer closes only when navigation succeeded, so a click on a non-navigating
                // item leaves it open.
                if (handled && closeOnClick) {
                    drawer.closeDrawer()
                }
                return handled
            }
        }

        // Holds the drawer weakly so this listener on the NavController does not keep a discarded
        // drawer alive. Once the drawer is collected, the next destination change unregisters the
        // listener.
        val weakReference = WeakReference(drawer)
        navController.addOnDestinationChangedListener(object : NavController.OnDestinationChangedListener {
            override fun onDestinationChanged(
                controller: NavController,
                destination: NavDestination,
                arguments: Bundle?
            ) {
                val drawer = weakReference.get()
                if (drawer == null) {
                    navController.removeOnDestinationChangedListener(this)
                    return
                }
                drawer.drawerItems?.filterIsInstance<NavigationDrawerItem>()?.forEach { child ->
                    // Find an action that matches the itemId of the child and then find
                    // the destination that the action navigates to or, if that is unset,
                    // its popUpTo destination.
                    val action = controller.graph.getAction(child.resId)
                    // An item id may name an action or a destination. For an action, its target is
                    // used, falling back to its popUpTo when the target is 0. If no action
                    // matches, the id itself is taken as the destination id.
                    val destId = action?.let {
                        if (it.destinationId != 0) it.destinationId else it.navOptions?.popUpTo
                    } ?: child.resId
                    if (matchDestination(destination, destId)) {
                        // Passing false selects without firing the click listener, which would
                        // otherwise navigate a second time.
                        drawer.setSelection(child, false)
                    }
                }
            }
        })
    }

    /**
     * Attempt to navigate to the [IDrawerItem]'s id.
     * This assumes that the itemId matches a valid action accessible via
     * this navController.
     */
    internal fun IDrawerItem<*>.performNavigation(navController: NavController): Boolean {
        return if (this is NavigationDrawerItem) {
            try {
                // navigate throws IllegalArgumentException when the id is unknown or unreachable
                // from the current destination. That case is reported as not handled instead of
                // crashing.
                navController.navigate(this.resId, this.args, this.options)
                true
            } catch (e: IllegalArgumentException) {
                false
            }
        } else {
            false
        }
    }

    /**
     * Determines if the given [destId] matches the NavDestination.
     *
     * This handles both the default case (the destination's id
     * matches the given id) and the nested case where the given
     * id is a parent/grandparent/etc of the destination.
     *
     * @param destination the NavDestination to check against the given id
     * @param destId the destination id to find within the destination
     */
    internal fun matchDestination(destination: NavDestination, @IdRes destId: Int): Boolean {
        var currentDestination: NavDestination? = destination
        // Walks up through the enclosing graphs until the id matches or the root, which has no
        // parent, is reached. An item bound to a nested graph therefore stays selected for every
        // destination inside that graph.
        while (currentDestination!!.id != destId && currentDestination.parent != null) {
            currentDestination = currentDestination.parent!!
        }
        return currentDestination.id == destId
    }
}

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
