package via.rider.util;

import via.rider.infra.frontend.error.APIError;

/**
 * A city sync listener that gets every API error of the sync in {@link #onError(APIError)}.
 */
public interface ApiErrorCallback extends CitySynchronizer.CitySyncListener {
    default void onError(APIError apiError) {
    }

    @Override
    default void onRiderConfigurationError(APIError error) {
        onError(error);
    }

    @Override
    default void onServiceAreasError(APIError error) {
        onError(error);
    }
}
