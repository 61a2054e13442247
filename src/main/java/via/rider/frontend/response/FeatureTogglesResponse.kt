package via.rider.frontend.response

import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.infra.frontend.response.BaseResponse

/**
 * The feature toggles of the rider's city by name, e.g. "plus_one_types" to true.
 */
data class FeatureTogglesResponse(
    @JsonProperty("feature_toggles") @get:JsonProperty("feature_toggles")
    val featureToggles: Map<String, Boolean>? = null,
) : BaseResponse()
