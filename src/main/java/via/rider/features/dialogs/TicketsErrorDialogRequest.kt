package via.rider.features.dialogs

import via.rider.infra.frontend.error.APIError

/**
 * The tickets of a public-transport leg could not be opened; [error] is null when there were none
 * to open.
 */
data class TicketsErrorDialogRequest(val error: APIError?) : DialogRequest() {
    override val title: String? = null
    override val message: String? = error?.message
}
