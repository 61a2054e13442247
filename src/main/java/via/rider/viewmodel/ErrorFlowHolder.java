/*
 * Sorts each error it is handed into one of four state flows by its type. Screens read each flow,
 * read-only, under several getter names. handleApiError and handleError share one dispatch. A
 * state flow keeps only its latest value, so a new error of a kind replaces the last one for every
 * collector.
 */
package via.rider.viewmodel;

import javax.inject.Inject;
import javax.inject.Singleton;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;
import via.rider.frontend.error.AccountInactiveError;
import via.rider.frontend.error.UnsupportedAppVersion;
import via.rider.infra.frontend.error.APIError;

/**
 * The proposal flow's errors, sorted by kind, for the screens that show them. Each flow holds the
 * last error of its kind and starts out null, so collectors skip nulls.
 */
@Singleton
public class ErrorFlowHolder {
    /**
     * Each flow starts as null and holds one value. An error equal to the one already held is not
     * emitted again, because a state flow compares values by equality.
     */
    private final MutableStateFlow<AccountInactiveError> accountInactiveError = StateFlowKt.MutableStateFlow(null);
    private final MutableStateFlow<UnsupportedAppVersion> unsupportedAppVersion = StateFlowKt.MutableStateFlow(null);
    private final MutableStateFlow<APIError> apiError = StateFlowKt.MutableStateFlow(null);
    private final MutableStateFlow<Throwable> error = StateFlowKt.MutableStateFlow(null);

    @Inject
    public ErrorFlowHolder() {
    }

    /**
     * Account-inactive and unsupported-version errors go to their own flows, other API errors to
     * the API error flow, and anything else to the general one.
     */
    public void handleError(Throwable throwable) {
        // The specific checks come first, so an error that is also an APIError still lands only in
        // its own flow.
        if (throwable instanceof AccountInactiveError) {
            accountInactiveError.setValue((AccountInactiveError) throwable);
        } else if (throwable instanceof UnsupportedAppVersion) {
            unsupportedAppVersion.setValue((UnsupportedAppVersion) throwable);
        } else if (throwable instanceof APIError) {
            apiError.setValue((APIError) throwable);
        } else {
            // A null throwable also lands here, since instanceof is false for null, and it sets
            // the general flow back to null.
            error.setValue(throwable);
        }
    }

    /**
     * Routes through handleError, so an APIError of a more specific kind still reaches that kind's
     * flow.
     */
    public void handleApiError(APIError apiError) {
        handleError(apiError);
    }

    public StateFlow<AccountInactiveError> getAccountInactiveError() {
        return accountInactiveError;
    }

    public StateFlow<APIError> getApiError() {
        return apiError;
    }

    public StateFlow<Throwable> getError() {
        return error;
    }

    public StateFlow<UnsupportedAppVersion> getUnsupportedAppVersion() {
        return unsupportedAppVersion;
    }

    /**
     * These getters and the ones below return the same four flows as the first set, so collectors
     * see the same values whichever name they use.
     */
    public StateFlow<AccountInactiveError> getAccountInactiveErrors() {
        return accountInactiveError;
    }

    public StateFlow<APIError> getApiErrors() {
        return apiError;
    }

    public StateFlow<Throwable> getThrowableErrors() {
        return error;
    }

    public StateFlow<UnsupportedAppVersion> getUnsupportedAppVersionErrors() {
        return unsupportedAppVersion;
    }

    public StateFlow<AccountInactiveError> accountInactiveErrors() {
        return accountInactiveError;
    }

    public StateFlow<APIError> apiErrors() {
        return apiError;
    }

    public StateFlow<Throwable> generalErrors() {
        return error;
    }

    public StateFlow<UnsupportedAppVersion> unsupportedAppVersionErrors() {
        return unsupportedAppVersion;
    }
}
