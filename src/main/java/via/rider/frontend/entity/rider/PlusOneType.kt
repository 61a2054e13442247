package via.rider.frontend.entity.rider

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * A kind of extra passenger (e.g. child, companion) or of item (e.g. bicycle) a rider may bring.
 * currentPassengersCount is how many the rider has chosen; the app updates it as the rider
 * changes the count.
 */
data class PlusOneType(
    @JsonProperty("id") val id: Long? = null,
    @JsonProperty("name") val name: String? = null,
    @JsonProperty("description") val description: String? = null,
    @JsonProperty("type") val type: String? = null,
    @JsonProperty("max_count") val maxCount: Int? = null,
    @JsonProperty("current_passengers_count") var currentPassengersCount: Int = 0,
) : Serializable {

    @JsonIgnore
    fun isItem(): Boolean = ITEM_TYPE.equals(type, ignoreCase = true)

    private companion object {
        const val ITEM_TYPE = "item"
    }
}
