/*
 * Maps the city's app configuration from JSON into nested data classes and back. The getter
 * annotations matter most for the Boolean fields: Kotlin names their getters isFreeRidesEnabled()
 * and the like, which Jackson alone would write as freeRidesEnabled, so the annotation keeps the
 * snake_case key the reader expects. AppConfigurationMap also keeps the keys it does not name in
 * flags, and its should* functions read its own Boolean fields.
 */
package via.rider.frontend.response

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonProperty
import via.rider.frontend.entity.rider.dynamicmenu.MenuItem
import via.rider.infra.frontend.response.BaseResponse

/**
 * The app's configuration for the rider's city. It is stored as JSON again, so every field names
 * its JSON key for writing as well as reading.
 */
data class GetRiderConfigurationResponse(
    @JsonProperty("app_configuration_map") @get:JsonProperty("app_configuration_map")
    val appConfigurationMap: AppConfigurationMap? = null,
    @JsonProperty("sign_up_configurations") @get:JsonProperty("sign_up_configurations")
    val signUpConfigurations: SignUpConfigurations? = null,
    @JsonProperty("menu") @get:JsonProperty("menu")
    val menu: List<MenuItem>? = null,
    @JsonProperty("free_rides_enabled") @get:JsonProperty("free_rides_enabled")
    val isFreeRidesEnabled: Boolean = false,
    @JsonProperty("inbox_enabled") @get:JsonProperty("inbox_enabled")
    val isInboxEnabled: Boolean = false,
    @JsonProperty("toolbar_titles") @get:JsonProperty("toolbar_titles")
    val toolbarTitles: Map<String, String>? = null,
    @JsonProperty("subscription_terms_of_use_link") @get:JsonProperty("subscription_terms_of_use_link")
    val subscriptionTermsOfUseLink: String? = null,
    @JsonProperty("help_center_url") @get:JsonProperty("help_center_url")
    val helpCenterUrl: String? = null,
    @JsonProperty("sunshine_chat_account_key") @get:JsonProperty("sunshine_chat_account_key")
    val sunshineChatAccountKey: String? = null,
) : BaseResponse() {

    /**
     * Named flags are read into their parameters, and any other key in app_configuration_map goes
     * to flags. isSwapAddressEnabled is a Boolean? so an absent value can stay null, while the
     * four non-null flags default to false when the constructor is called without them. flags is
     * declared in the class body, so equals, hashCode, toString and copy leave it out, and a copy
     * starts with an empty map.
     */
    data class AppConfigurationMap(
        @JsonProperty("swap_address_enabled") @get:JsonProperty("swap_address_enabled")
        val isSwapAddressEnabled: Boolean? = null,
        @JsonProperty("concession_toggle") @get:JsonProperty("concession_toggle")
        val concessionToggle: ConcessionToggle? = null,
        @JsonProperty("send_token_to_recaptcha") @get:JsonProperty("send_token_to_recaptcha")
        val sendTokenToRecaptcha: Boolean = false,
        @JsonProperty("show_public_transport_line_details") @get:JsonProperty("show_public_transport_line_details")
        val showPublicTransportLineDetails: Boolean = false,
        @JsonProperty("disable_profile_switcher_on_proposal_screen") @get:JsonProperty("disable_profile_switcher_on_proposal_screen")
        val disableProfileSwitcherOnProposalScreen: Boolean = false,
        @JsonProperty("display_wav_toggle_in_map") @get:JsonProperty("display_wav_toggle_in_map")
        val displayWavToggleInMap: Boolean = false,
    ) {
        /** The map's other flags, kept so that the stored configuration still answers for them. */
        @JsonAnySetter @get:JsonAnyGetter
        val flags: MutableMap<String, Any?> = mutableMapOf()

        /**
         * These are plain functions without a get or is prefix, so Jackson does not treat them as
         * extra properties to write. Each returns its field unchanged.
         */
        fun shouldSendTokenToRecaptcha(): Boolean = sendTokenToRecaptcha

        fun shouldShowPublicTransportLineDetails(): Boolean = showPublicTransportLineDetails

        fun shouldDisableProfileSwitcherOnProposalScreen(): Boolean = disableProfileSwitcherOnProposalScreen

        fun shouldDisplayWavToggleInMap(): Boolean = displayWavToggleInMap
    }

    /**
     * Whether the city offers concession rides from the map, and which concession.
     */
    data class ConcessionToggle(
        @JsonProperty("concession_id") @get:JsonProperty("concession_id")
        val concessionId: String? = null,
        @JsonProperty("show_on_map") @get:JsonProperty("show_on_map")
        val showOnMap: Boolean? = null,
    )

    /**
     * How riders sign up in this city: "otp" or "email_password".
     */
    data class SignUpConfigurations(
        @JsonProperty("sign_up_type") @get:JsonProperty("sign_up_type")
        val signUpType: String? = null,
    )
}
