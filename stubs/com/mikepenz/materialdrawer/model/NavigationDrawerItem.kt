// Stand-in for com.mikepenz.materialdrawer.model.NavigationDrawerItem of materialdrawer-nav, the
// library part that no registry serves here. Written from its callers in ui/DrawerNavigationUI.kt
// and ui.MainActivity: a drawer item that navigates to resId with args and options.
package com.mikepenz.materialdrawer.model

import android.os.Bundle
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.navigation.NavOptions

open class NavigationDrawerItem(
    @IdRes val resId: Int,
    @StringRes name: Int,
    val args: Bundle? = null,
    val options: NavOptions? = null
) : PrimaryDrawerItem() {
    init {
        identifier = resId.toLong()
        withName(name)
    }
}
