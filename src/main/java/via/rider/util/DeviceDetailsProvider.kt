package via.rider.util

import android.content.Context
import via.rider.frontend.entity.clientinfo.ClientInfo

/**
 * The device details sent with a proposals request.
 */
class DeviceDetailsProvider(private val context: Context) {
    val deviceDetails: ClientInfo
        get() = ClientUtil(context).clientInfo
}
