/*
 * Answers feature-toggle queries from the last saved feature-toggles response, which save stores
 * as JSON in preferences. Each query goes through getToggle, which re-reads and parses the stored
 * JSON and looks up the named entry under the "feature_toggles" object. Boolean queries pass
 * through isEnabled and counts through getInt. Nothing is cached, so a new save takes effect on
 * the next query.
 */
package via.rider.repository;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.databind.JsonNode;

import via.rider.frontend.response.FeatureTogglesResponse;

/**
 * The feature toggles of the rider's city, as the last feature-toggles response gave them.
 * A toggle the server did not send is off.
 */
public class LocalFeatureToggleRepository {
    private static final String PREFERENCES_NAME = "via.rider.repository.LocalFeatureToggleRepository";
    private static final String TOGGLES_KEY = "feature_toggles_response";
    private static final String TOGGLES_FIELD = "feature_toggles";

    private final SharedPreferences preferences;

    public LocalFeatureToggleRepository(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void save(FeatureTogglesResponse response) {
        // A null response removes the stored JSON. After that every toggle reads as off and every
        // count falls back to its default.
        PreferencesJson.write(preferences, TOGGLES_KEY, response);
    }

    public boolean isPlusOneTypesEnabled() {
        return isEnabled("plus_one_types");
    }

    public boolean isPlusOneTypesItemsEnabled() {
        return isEnabled("plus_one_types_items");
    }

    public boolean isAddExtraPassengerStepAllowed() {
        return isEnabled("add_extra_passenger_step");
    }

    public boolean isPassengerCountChangeEnabled() {
        return isEnabled("passenger_count_change");
    }

    public boolean isPickupAndDropoffNotesEnabled() {
        return isEnabled("pickup_and_dropoff_notes");
    }

    public boolean isPreschedulingV3Enabled() {
        return isEnabled("prescheduling_v3");
    }

    public boolean isShowPoiOverlay() {
        return isEnabled("show_poi_overlay");
    }

    public boolean isShowTravelReasonPopup() {
        return isEnabled("show_travel_reason_popup");
    }

    public boolean shouldRemovePriceBreakdown() {
        return isEnabled("remove_price_breakdown");
    }

    public boolean showDriverInfoInWaitForRide() {
        return isEnabled("show_driver_info_in_wait_for_ride");
    }

    public boolean allowPreschedulingRides() {
        return isEnabled("allow_prescheduling_rides");
    }

    /**
     * Without the toggle the rider books for themselves only.
     */
    public int getMaxAllowedPassengersCount() {
        return getInt("max_allowed_passengers_count", 1);
    }

    public int getMaxAllowedItemsCount() {
        // Without the toggle, no extra items are allowed.
        return getInt("max_allowed_items_count", 0);
    }

    /**
     * A toggle is either a boolean or an object with an "enabled" flag.
     */
    private boolean isEnabled(String name) {
        JsonNode toggle = getToggle(name);
        if (toggle == null) {
            return false;
        }
        // For the object form, a missing "enabled" field reads false. asBoolean(false) keeps a
        // JSON boolean as it is, reads a number as true when it is non-zero, reads the text "true"
        // or "false" as that value, and gives false for anything else.
        return toggle.isObject() ? toggle.path("enabled").asBoolean(false) : toggle.asBoolean(false);
    }

    private int getInt(String name, int defaultValue) {
        JsonNode toggle = getToggle(name);
        if (toggle == null) {
            return defaultValue;
        }
        // The object form reads its "value" field. For example, {"value": 3} gives 3, while
        // {"value": "x"} or an object without "value" gives the default.
        JsonNode value = toggle.isObject() ? toggle.get("value") : toggle;
        return value != null && value.canConvertToInt() ? value.asInt() : defaultValue;
    }

    private JsonNode getToggle(String name) {
        // The stored JSON is parsed anew on every lookup; a missing or unparseable entry yields
        // null.
        JsonNode response = PreferencesJson.readTree(preferences, TOGGLES_KEY);
        if (response == null) {
            return null;
        }
        // path returns a missing node when "feature_toggles" is absent, and get on a missing node
        // gives null, so this line does not throw.
        JsonNode toggle = response.path(TOGGLES_FIELD).get(name);
        // A toggle sent as an explicit JSON null counts as absent.
        return toggle == null || toggle.isNull() ? null : toggle;
    }
}
