/*
 * Toggles a loading indicator and reports that the support center opened.
 */
package via.rider.interfaces

interface SupportCallbacks {
    fun showLoading(show: Boolean)

    fun onSupportCenterOpened()
}
