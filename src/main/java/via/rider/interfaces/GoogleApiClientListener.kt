/*
 * Reports a Google API client connecting, with an optional Bundle, or failing.
 */
package via.rider.interfaces

import android.os.Bundle
import com.google.android.gms.common.ConnectionResult

interface GoogleApiClientListener {
    fun onApiClientConnected(bundle: Bundle?)

    fun onApiClientConnectionFailed(connectionResult: ConnectionResult)
}
