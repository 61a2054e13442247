package via.rider.interfaces

import android.view.MenuItem
import via.rider.model.NavigationDrawerItem

interface MapViewContract {
    fun onNavigationItemSelected(selectedItem: NavigationDrawerItem, item: MenuItem?)

    fun hideSupportActions()
}
