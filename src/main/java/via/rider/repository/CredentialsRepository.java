package via.rider.repository;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Optional;

import via.rider.frontend.entity.auth.WhoAmI;

/**
 * Keeps the signed-in rider's credentials in the app's preferences.
 */
public class CredentialsRepository {
    private static final String PREFERENCES_NAME = "via.rider.repository.CredentialsRepository";
    private static final String CREDENTIALS_KEY = "credentials";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final SharedPreferences preferences;

    public CredentialsRepository(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public Optional<WhoAmI> getCredentials() {
        String json = preferences.getString(CREDENTIALS_KEY, null);
        if (json == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(MAPPER.readValue(json, WhoAmI.class));
        } catch (Exception e) {
            return Optional.empty();
        }
    }
}
