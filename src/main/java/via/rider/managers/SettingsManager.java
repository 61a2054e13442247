/*
 * Answers the home screen's address-flow questions by reading named app-configuration switches
 * from the injected repository on every call, with nothing cached here. Five methods forward to
 * isDestinationFirst() and so read the same destination_first switch. Four others each read a
 * switch of their own: manual_origin_selection, edit_origin_from_destination, skip_origin and
 * collapsed_suggestions.
 */
package via.rider.managers;

import via.rider.repository.LocalRiderConfigurationRepository;

/**
 * How the home screen asks for addresses, as the rider configuration sets it. With "destination
 * first" the rider picks the drop-off before the pickup.
 */
public class SettingsManager {
    /**
     * Set once by the constructor. Every query goes through it, so results follow whatever the
     * repository reports at call time.
     */
    private final LocalRiderConfigurationRepository configurationRepository;

    public SettingsManager(LocalRiderConfigurationRepository configurationRepository) {
        this.configurationRepository = configurationRepository;
    }

    public boolean isEnabled() {
        return isDestinationFirst();
    }

    public boolean isSettingEnabled() {
        return isDestinationFirst();
    }

    /**
     * The only method that reads the destination_first key. The five aliases around it forward
     * here, so changing this key changes all of them.
     */
    public boolean isDestinationFirst() {
        return configurationRepository.isAppConfigurationEnabled("destination_first");
    }

    public boolean isDestinationFirstFlow() {
        return isDestinationFirst();
    }

    public boolean isDropoffFirst() {
        return isDestinationFirst();
    }

    public boolean isDropoff() {
        return isDestinationFirst();
    }

    public boolean isManualOriginSelectionEnabled() {
        return configurationRepository.isAppConfigurationEnabled("manual_origin_selection");
    }

    public boolean isEditOriginFromDestinationEnabled() {
        return configurationRepository.isAppConfigurationEnabled("edit_origin_from_destination");
    }

    public boolean isSkipOriginEnabled() {
        return configurationRepository.isAppConfigurationEnabled("skip_origin");
    }

    public boolean isCollapsedSuggestionsEnabled() {
        return configurationRepository.isAppConfigurationEnabled("collapsed_suggestions");
    }
}
