package via.rider.model

import java.io.Serializable

/**
 * The dialog shown when manual selection is not in service: the server's header and body.
 */
data class InactiveDialogDetails(
    val header: String?,
    val body: String?,
) : Serializable
