/*
 * Fetches per-city remote data (feature toggles, rider configuration, service areas, account and
 * share configurations) and hands each result to a CitySyncListener. updateCity uses isCityChanged
 * to choose between a full sync and a rider configuration refresh only. The full sync in
 * updateCityConfigurations records in the static hasWhoAmI flag whether credentials were supplied,
 * and later isCityChanged calls read that flag. The public load helpers read the selected city and
 * stored credentials themselves and save results into repositories. No ordering between the
 * separate requests and their callbacks is enforced here.
 */
package via.rider.util;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import kotlin.Unit;

import via.rider.RiderConsts;
import via.rider.ViaRiderApplication;
import via.rider.account.data_manager.AccountManager;
import via.rider.features.city.CityFeatures;
import via.rider.features.common.repository.RemoteRiderConfigurationRepositoryProvider;
import via.rider.features.service_area.module.ServiceAreaModule;
import via.rider.features.splash.usecase.entry_points.FeatureToggleEntryPoints;
import via.rider.frontend.RiderFrontendConsts;
import via.rider.frontend.entity.auth.WhoAmI;
import via.rider.frontend.entity.clientinfo.ClientInfo;
import via.rider.frontend.entity.location.City;
import via.rider.frontend.entity.location.ViaLatLng;
import via.rider.frontend.network.ApiCallResult;
import via.rider.frontend.request.FeatureTogglesRequest;
import via.rider.frontend.request.GetShareConfigurationsRequest;
import via.rider.frontend.response.FeatureTogglesResponse;
import via.rider.frontend.response.GetAccountResponse;
import via.rider.frontend.response.GetRiderConfigurationResponse;
import via.rider.frontend.response.GetShareConfigurationsResponse;
import via.rider.frontend.response.ServiceAreaResponse;
import via.rider.infra.frontend.RetryPolicy;
import via.rider.infra.frontend.error.APIError;
import via.rider.infra.frontend.listeners.ErrorListener;
import via.rider.infra.logging.ViaLogger;
import via.rider.infra.model.RequestFailureInvestigation;
import via.rider.repository.CredentialsRepository;
import via.rider.repository.LocalRiderConfigurationRepository;

public class CitySynchronizer {
    private static final ViaLogger logger = ViaLogger.getLogger(CitySynchronizer.class);
    /**
     * Set by every full sync to whether credentials were passed. It starts false, and while it is
     * false isCityChanged returns true whatever the ids are.
     */
    private static boolean hasWhoAmI = false;

    /**
     * Every callback defaults to a no-op, so implementers override only the results they need.
     * Only rider configuration and service areas have error callbacks; feature toggle, account and
     * share configuration failures are only logged.
     */
    public interface CitySyncListener {
        default void onShareConfigurations(GetShareConfigurationsResponse get) {
        }

        default void onAccountResponse(GetAccountResponse get) {
        }

        default void onServiceAreas(ServiceAreaResponse get) {
        }

        default void onFeatureToggles(FeatureTogglesResponse get) {
        }

        default void onRiderConfiguration(GetRiderConfigurationResponse get) {
        }

        default void onRiderConfigurationError(APIError error) {
        }

        default void onServiceAreasError(APIError error) {
        }
    }

    /**
     * Invoked by loadFeatureTogglesThen once the toggles are saved.
     */
    public interface SimpleCallback {
        void invoke();
    }

    /**
     * Full sync for one city. Feature toggles and rider configuration are requested on every call;
     * the remaining requests need credentials.
     */
    private static synchronized void updateCityConfigurations(Long cityToSyncId,
                                                              CitySyncListener citySyncListener,
                                                              WhoAmI whoAmI,
                                                              ClientInfo clientInfo,
                                                              boolean skipAccount,
                                                              ViaLatLng latLng,
                                                              @Nullable RetryPolicy retryPolicy) {
        logger.debug("updateCityConfigurations has started");
        hasWhoAmI = whoAmI != null;

        requestFeatureToggles(cityToSyncId, citySyncListener, whoAmI, clientInfo);
        requestRiderConfiguration(cityToSyncId, citySyncListener);

        // Service areas, account and share configurations are requested only when skipAccount is
        // false and the credentials carry a non-empty auth token. Otherwise only the two requests
        // above are sent.
        if (!skipAccount && whoAmI != null && !TextUtils.isEmpty(whoAmI.getAuthToken())) {
            requestServiceAreasDefault(citySyncListener);

            // The account response goes to the listener's onAccountResponse; a failure is only
            // logged.
            AccountManager.get().requestAccount(true, null, null, null, new RequestFailureInvestigation(CitySynchronizer.class, "CitySynchronizer.updateCityConfigurations"),
                    output -> onAccountResponse(citySyncListener, output),
                    output -> onAccountError(output));

            final GetShareConfigurationsRequest req = new GetShareConfigurationsRequest(whoAmI,
                    cityToSyncId,
                    clientInfo,
                    response -> onShareConfigurations(citySyncListener, response),
                    error -> logAccountError(error));

            // A given retry policy applies only to the share configurations request.
            if (retryPolicy != null) {
                req.setRetryPolicy(retryPolicy);
            }

            req.send();

        }
    }

    /**
     * Returns Unit because the account callbacks are Kotlin function types.
     */
    private static Unit onAccountResponse(final CitySyncListener citySyncListener, ApiCallResult.ApiResponse<GetAccountResponse> output) {
        GetAccountResponse response = output.getResponse();
        citySyncListener.onAccountResponse(response);
        return Unit.INSTANCE;
    }

    private static Unit onAccountError(ApiCallResult.ApiFailure output) {
        logger.error("getAccountRequest onErrorResponse", output.getException());
        return Unit.INSTANCE;
    }

    private static void onShareConfigurations(final CitySyncListener citySyncListener, GetShareConfigurationsResponse response) {
        citySyncListener.onShareConfigurations(response);
    }

    /**
     * Serves as the failure handler of the share configurations request.
     */
    private static void logAccountError(APIError error) {
        logger.error("getAccountRequest onErrorResponse", error);
    }

    /**
     * Chooses between a full sync and a rider configuration refresh. Example: with hasWhoAmI true
     * and both ids above defaultId, moving from 5 to 7 runs updateCityConfigurations for 7.
     * Staying at 7 only refreshes rider configuration, and does nothing at all when
     * skipRiderConfig is set.
     */
    public static synchronized void updateCity(WhoAmI whoAmI, ClientInfo clientInfo, Long fromCityId,
                                               Long toCityId, CitySyncListener citySyncListener,
                                               boolean skipRiderConfig,
                                               boolean skipAccount,
                                               ViaLatLng currentLocation,
                                               @Nullable RetryPolicy retryPolicy) {
        // A null toCityId is handled like the default id.
        if (toCityId == null) {
            toCityId = RiderConsts.CityIds.defaultId;
        }
        if (isCityChanged(fromCityId, toCityId, whoAmI)) {
            // The default city never gets a full sync, even when counted as changed (for instance
            // before the first full sync). It only refreshes rider configuration.
            if (toCityId.longValue() == RiderConsts.CityIds.defaultId.longValue()) {
                requestRiderConfigurationIfNeeded(toCityId, citySyncListener, skipRiderConfig);
            } else {
                updateCityConfigurations(toCityId, citySyncListener, whoAmI, clientInfo, skipAccount, currentLocation, retryPolicy);
            }
        } else {
            requestRiderConfigurationIfNeeded(toCityId, citySyncListener, skipRiderConfig);
        }
    }

    /**
     * Uses -1 as the city id when no city is selected, and null credentials when none are stored.
     * A successful response is saved to the feature toggle repository; errors are only logged
     * inside requestFeatureToggles.
     */
    public static void loadFeatureToggles(Context context) {
        final City riderSelectedCity = CityFeatures.get().getSelectedCity();
        final Long cityId = riderSelectedCity == null ? -1L : riderSelectedCity.getCityId();
        final WhoAmI whoAmI = new CredentialsRepository(context).getCredentials().orElse(null);
        final ClientInfo clientInfo = new ClientUtil(context).getClientInfo();
        CitySynchronizer.requestFeatureToggles(cityId, new ApiErrorCallback() {
            @Override
            public void onFeatureToggles(FeatureTogglesResponse response) {
                FeatureToggleEntryPoints.get().getFeatureToggleRepository().save(response);
            }
        }, whoAmI, clientInfo);
    }

    /**
     * The callback runs only after a successful save; if the request fails it is never invoked.
     */
    public static void loadFeatureTogglesThen(Context context, SimpleCallback callback) {
        final City riderSelectedCity = CityFeatures.get().getSelectedCity();
        final Long cityId = riderSelectedCity == null ? -1L : riderSelectedCity.getCityId();
        final WhoAmI whoAmI = new CredentialsRepository(context).getCredentials().orElse(null);
        final ClientInfo clientInfo = new ClientUtil(context).getClientInfo();
        CitySynchronizer.requestFeatureToggles(cityId, new ApiErrorCallback() {
            @Override
            public void onFeatureToggles(final FeatureTogglesResponse response) {
                FeatureToggleEntryPoints.get().getFeatureToggleRepository().save(response);
                callback.invoke();
            }
        }, whoAmI, clientInfo);
    }

    /**
     * Success goes to the listener's onFeatureToggles. Failure is only logged, so the listener is
     * not told.
     */
    private static void requestFeatureToggles(Long cityId, CitySyncListener citySyncListener, WhoAmI whoAmI, ClientInfo clientInfo) {
        final FeatureTogglesRequest countryFeatureToggleRequest =
                new FeatureTogglesRequest(
                        whoAmI, cityId,
                        clientInfo,
                        RiderFrontendConsts.SUPPORTED_PAYMENT_METHODS,
                        response -> onFeatureToggles(citySyncListener, response),
                        e -> logFeatureTogglesError(e));

        countryFeatureToggleRequest.send();
    }

    /**
     * With no listener, configuration errors are dropped.
     */
    public static void loadRiderConfiguration(Context context) {
        loadRiderConfigurationWithListener(context, null);
    }

    /**
     * A successful response is always saved to the local repository, which is then told that a
     * configuration arrived. The caller's listener never gets onRiderConfiguration, only the error
     * callback, and only when it is not null.
     */
    public static void loadRiderConfigurationWithListener(Context context, CitySyncListener listener) {
        final City riderSelectedCity = CityFeatures.get().getSelectedCity();
        final Long cityId = riderSelectedCity == null ? -1L : riderSelectedCity.getCityId();
        final WhoAmI whoAmI = new CredentialsRepository(context).getCredentials().orElse(null);
        final ClientInfo clientInfo = new ClientUtil(context).getClientInfo();
        CitySynchronizer.requestRiderConfiguration(cityId, new ApiErrorCallback() {
            public void onRiderConfiguration(GetRiderConfigurationResponse response) {
                LocalRiderConfigurationRepository localRiderConfigurationRepository = LocalRiderConfigurationRepository.getInstance(context);
                localRiderConfigurationRepository.save(response);
                localRiderConfigurationRepository.onConfigurationReceived();
            }

            public void onRiderConfigurationError(APIError error) {
                if (listener != null) {
                    listener.onRiderConfigurationError(error);
                }
            }
        });
    }

    /**
     * Success goes straight to the listener; errors are logged first and then forwarded.
     */
    private static void requestRiderConfiguration(Long cityId, CitySyncListener citySyncListener) {
        RemoteRiderConfigurationRepositoryProvider.get(ViaRiderApplication.getInstance()).requestConfigurationForCity(
                citySyncListener::onRiderConfiguration,
                error -> onRiderConfigurationError(citySyncListener, error),
                true,
                cityId);
    }

    /**
     * Errors are routed to the listener's onServiceAreasError, with no retry policy.
     */
    public static void requestServiceAreasDefault(CitySyncListener listener) {
        requestServiceAreas(listener, null, error -> onServiceAreasError(listener, error));
    }

    /**
     * The response body is passed to onServiceAreas. A failure is wrapped in an APIError and given
     * to the supplied ErrorListener.
     */
    public static void requestServiceAreas(CitySyncListener citySyncListener,
                                           @Nullable RetryPolicy retryPolicy,
                                           ErrorListener logAndToastOnErrorListener) {
        ServiceAreaModule.getInstance().getPolygonsUseCase().execute(
                apiResponse -> onServiceAreasResponse(citySyncListener, apiResponse),
                failure -> onServiceAreasFailure(logAndToastOnErrorListener, failure)
        );
    }

    private static Unit onServiceAreasResponse(CitySyncListener citySyncListener, ApiCallResult.ApiResponse<ServiceAreaResponse> apiResponse) {
        citySyncListener.onServiceAreas(apiResponse.getResponse());
        return null;
    }

    /**
     * Wraps the failure's exception so the ErrorListener, which takes an APIError, can receive it.
     */
    private static Unit onServiceAreasFailure(ErrorListener listener, ApiCallResult.ApiFailure failed) {
        APIError apiError = new APIError(failed.getException());
        listener.onErrorResponse(apiError);
        return null;
    }

    private static void requestRiderConfigurationIfNeeded(Long cityId,
                                                          CitySyncListener citySyncListener,
                                                          boolean skipRiderConfig) {
        if (!skipRiderConfig) {
            requestRiderConfiguration(cityId, citySyncListener);
        }
    }

    /**
     * True when the new id is above defaultId and differs from the selected one, or while no full
     * sync has recorded credentials. Example: selected 7, new 7 and hasWhoAmI true gives false. A
     * null new id gives true only while hasWhoAmI is false.
     */
    static boolean isCityChanged(Long selectedCityId, Long newCityId, WhoAmI whoAmI) {
        return ((newCityId != null && newCityId > RiderConsts.CityIds.defaultId
                && !newCityId.equals(selectedCityId))
                || !hasWhoAmI);
    }

    private static void onFeatureToggles(CitySyncListener citySyncListener, FeatureTogglesResponse response) {
        citySyncListener.onFeatureToggles(response);
    }

    private static void logFeatureTogglesError(APIError error) {
        logger.error("getFeatureToggles onErrorResponse: ", error);
    }

    /**
     * Logs before forwarding, so the error is recorded even when the listener keeps the default
     * no-op.
     */
    private static void onRiderConfigurationError(
            CitySyncListener citySyncListener,
            final APIError error) {
        logger.error("getRiderConfiguration onErrorResponse", error);
        citySyncListener.onRiderConfigurationError(error);
    }

    private static void onServiceAreasError(CitySyncListener listener,
                                            final APIError error) {
        listener.onServiceAreasError(error);
        logger.error("getServiceAreas onErrorResponse: ", error);
    }
}
