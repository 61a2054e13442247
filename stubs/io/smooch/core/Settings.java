// Stand-in for io.smooch.core.Settings of the Smooch (Sunshine Conversations) chat SDK, which no
// registry here serves: the settings Smooch.init keeps.
package io.smooch.core;

public class Settings {
    private final String integrationId;

    public Settings(String integrationId) {
        this.integrationId = integrationId;
    }

    public String getIntegrationId() {
        return integrationId;
    }
}
