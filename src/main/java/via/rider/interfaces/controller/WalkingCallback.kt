/*
 * Notified when the drop-off walking route is shown and when it is cleared.
 */
package via.rider.interfaces.controller

interface WalkingCallback {
    fun onDropoffRouteShown()

    fun onDropoffRouteCleared()
}
