/*
 * Stores the signed-in rider's WhoAmI as a JSON string under one preferences key, next to a few
 * plain string and boolean values. getCredentials parses that JSON on every call, so getRiderId
 * and other readers see whatever was saved last. Writes go through the preferences editor with
 * apply.
 */
package via.rider.repository;

import android.content.Context;
import android.content.SharedPreferences;

import via.rider.frontend.entity.auth.WhoAmI;
import via.rider.infra.utils.Optional;

/**
 * Keeps the signed-in rider's credentials in the app's encrypted preferences.
 */
public class CredentialsRepository extends BaseEncryptedRepository {
    private static final String PREFERENCES_NAME = "via.rider.repository.CredentialsRepository";
    private static final String CREDENTIALS_KEY = "credentials";
    private static final String SUNSHINE_CHAT_ACCOUNT_KEY = "sunshine_chat_account_key";
    private static final String SUNSHINE_CHAT_PUSH_TOKEN_KEY = "sunshine_chat_push_token";
    private static final String WELCOME_MESSAGE_SHOWN_KEY = "welcome_message_shown";

    private final SharedPreferences preferences;

    public CredentialsRepository(Context context) {
        super(context, PREFERENCES_NAME);
        // The preferences come from initEncryptedPreferences under the same name given to the
        // superclass; every key below is read and written through this object.
        preferences = initEncryptedPreferences(context, PREFERENCES_NAME);
    }

    public Optional<WhoAmI> getCredentials() {
        String json = preferences.getString(CREDENTIALS_KEY, null);
        // No stored credentials means nobody is signed in: an empty Optional, not an error.
        if (json == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(PreferencesJson.MAPPER.readValue(json, WhoAmI.class));
        } catch (Exception e) {
            // JSON that cannot be parsed reads the same as no credentials, so a damaged entry
            // looks signed out until credentials are saved again.
            return Optional.empty();
        }
    }

    public void saveCredentials(WhoAmI credentials) {
        try {
            preferences.edit().putString(CREDENTIALS_KEY, PreferencesJson.MAPPER.writeValueAsString(credentials)).apply();
        } catch (Exception e) {
            // Unlike reading, a failed write is thrown, so the failure surfaces instead of
            // silently leaving the previous value in place.
            throw new IllegalStateException("Cannot store credentials", e);
        }
    }

    public void clearCredentials() {
        // Removes only the credentials; the chat keys and the welcome flag stay stored.
        preferences.edit().remove(CREDENTIALS_KEY).apply();
    }

    /**
     * The signed-in rider's id, or null when nobody is signed in.
     */
    public Long getRiderId() {
        WhoAmI credentials = getCredentials().getOrNull();
        return credentials == null ? null : credentials.getId();
    }

    public String getSunshineChatAccountKey() {
        return preferences.getString(SUNSHINE_CHAT_ACCOUNT_KEY, null);
    }

    public void setSunshineChatAccountKey(String key) {
        preferences.edit().putString(SUNSHINE_CHAT_ACCOUNT_KEY, key).apply();
    }

    public String getSunshineChatPushToken() {
        return preferences.getString(SUNSHINE_CHAT_PUSH_TOKEN_KEY, null);
    }

    public void setSunshineChatPushToken(String token) {
        preferences.edit().putString(SUNSHINE_CHAT_PUSH_TOKEN_KEY, token).apply();
    }

    public boolean isWelcomeMessageShown() {
        // False when the flag was never written.
        return preferences.getBoolean(WELCOME_MESSAGE_SHOWN_KEY, false);
    }
}
