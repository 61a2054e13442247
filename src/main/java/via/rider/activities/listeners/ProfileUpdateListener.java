package via.rider.activities.listeners;

import via.rider.frontend.response.UpdateProfileResponse;
import via.rider.infra.frontend.error.APIError;

/**
 * Hears how a profile update ended. A listener may take the success as {@link #onSuccess} or as
 * {@link #onUpdated}.
 */
public interface ProfileUpdateListener {

    default void onSuccess(UpdateProfileResponse response) {
        onUpdated(response);
    }

    default void onUpdated(UpdateProfileResponse response) {
    }

    void onError(APIError error);
}
