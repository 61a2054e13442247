package via.rider.frontend.response

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.rider.PlusOneType
import via.rider.infra.frontend.response.BaseResponse

/**
 * The kinds of passengers and items a rider can add to a ride, with how many of each in total.
 */
data class GetPassengersTypesResponse(
    @JsonProperty("plus_one_types_passengers") val plusOneTypesPassengers: List<PlusOneType>? = null,
    @JsonProperty("plus_one_types_items") val plusOneTypesItems: List<PlusOneType>? = null,
    @JsonProperty("maximum_total_passengers_count") val maximumTotalPassengersCount: Int = 0,
    @JsonProperty("maximum_total_items_count") val maximumTotalItemsCount: Int = 0,
) : BaseResponse() {
    /**
     * Passengers first, then items.
     */
    @get:JsonIgnore
    val allPlusOneTypes: List<PlusOneType>
        get() = plusOneTypesPassengers.orEmpty() + plusOneTypesItems.orEmpty()
}
