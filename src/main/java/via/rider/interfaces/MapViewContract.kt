/*
 * Map screen hooks for a drawer selection, with an optional MenuItem, and for hiding support
 * actions.
 */
package via.rider.interfaces

import via.rider.frontend.entity.rider.dynamicmenu.MenuItem
import via.rider.model.NavigationDrawerItem

interface MapViewContract {
    fun onNavigationItemSelected(selectedItem: NavigationDrawerItem, item: MenuItem?)

    fun hideSupportActions()
}
