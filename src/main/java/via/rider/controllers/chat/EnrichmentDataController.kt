package via.rider.controllers.chat

import via.rider.ViaRiderApplication
import via.rider.account.data_manager.AccountManager
import via.rider.repository.CredentialsRepository
import via.rider.util.ClientUtil

/**
 * What the support agent sees about the rider in a chat conversation: rider, city, app and
 * device.
 */
object EnrichmentDataController {

    @JvmStatic
    fun buildEnrichmentData(): Map<String, Any?> {
        val context = ViaRiderApplication.getInstance()
        val whoAmI = CredentialsRepository(context).credentials.orElse(null)
        val account = AccountManager.getInstance().data.value
        val clientInfo = ClientUtil(context).clientInfo
        return mapOf(
            "rider_id" to whoAmI?.id,
            "rider_name" to account?.riderAccount?.riderProfile?.name?.fullName,
            "rider_email" to account?.riderAccount?.riderProfile?.contact?.email,
            "client_details" to clientInfo.toString(),
        ).filterValues { it != null }
    }
}
