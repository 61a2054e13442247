package via.rider.frontend.entity.ride

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * How the expense code screen is presented for a proposal.
 */
data class ExpenseCodeDetails(
    @JsonProperty("title") val title: String? = null,
    @JsonProperty("description") val description: String? = null,
) : Serializable
