/*
 * Base activity for rider screens. In onCreate it pulls shared repositories and managers from a
 * Hilt entry point before calling super.onCreate, then builds the in-app update and city view
 * models. The lifecycle hooks handle kiosk mode, keep-screen-on, connectivity and
 * location-provider broadcasts, in-app update checks and the Leanplum message queue. A city is
 * loaded in steps: a location request, then requestCityIfConnected, then a GetCityRequest whose
 * response updates the city view model and CitySynchronizer. Rider configuration results go to the
 * local repository, an optional caller listener and RiderConfigurationManager. The isStarted flag
 * is set in onStart and cleared in onStop, and it decides whether the launch helpers start
 * anything.
 */
package via.rider.activities;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.leanplum.actions.LeanplumActions;
import com.leanplum.internal.ActionManager;
import com.lokalise.sdk.LokaliseContextWrapper;
import com.ridewithvia.lou.saintlouis.R;
import com.pelvevan.frame_rate_detector.FrameRateDetector;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import kotlin.Unit;
import dagger.hilt.EntryPoints;
import kotlinx.coroutines.Job;

import via.rider.ViaRiderApplication;
import via.rider.account.data_manager.AccountManager;
import via.rider.activities.support.SupportCenterActivity;
import via.rider.analytics.enums.AccessFromScreenEnum;
import via.rider.analytics.usecase.UpdateAnalyticsProfileUseCase;
import via.rider.components.ViaDialog;
import via.rider.eventbus.event.ConnectivityChangedEvent;
import via.rider.features.city.CityFeatures;
import via.rider.features.city.CityManager;
import via.rider.features.city.CityViewModel;
import via.rider.features.common.repository.RemoteRiderConfigurationRepository;
import via.rider.features.dialog.DialogManager;
import via.rider.features.splash.SplashActivityKt;
import via.rider.frontend.RiderFrontendConsts;
import via.rider.frontend.entity.auth.WhoAmI;
import via.rider.frontend.entity.clientinfo.ClientInfo;
import via.rider.frontend.entity.location.City;
import via.rider.frontend.entity.location.ViaLatLng;
import via.rider.frontend.entity.rider.RiderProfile;
import via.rider.frontend.error.AccountInactiveError;
import via.rider.frontend.error.AuthError;
import via.rider.frontend.error.UnsupportedAppVersion;
import via.rider.frontend.network.ApiCallResult;
import via.rider.frontend.request.GetCityRequest;
import via.rider.frontend.response.GetAccountResponse;
import via.rider.frontend.response.GetCityResponse;
import via.rider.frontend.response.GetRiderConfigurationResponse;
import via.rider.infra.frontend.BaseRequest;
import via.rider.infra.frontend.RetryPolicy;
import via.rider.infra.frontend.error.APIError;
import via.rider.infra.frontend.listeners.ErrorListener;
import via.rider.infra.frontend.listeners.ResponseListener;
import via.rider.infra.logging.ViaLogger;
import via.rider.infra.model.RequestFailureInvestigation;
import via.rider.infra.utils.ConnectivityUtils;
import via.rider.infra.utils.LocationUtils;
import via.rider.infra.utils.ObjectUtils;
import via.rider.infra.utils.Optional;
import via.rider.interfaces.AsyncLocationListener;
import via.rider.interfaces.CityLoadedListener;
import via.rider.interfaces.GoogleApiClientListener;
import via.rider.interfaces.InAppUpdateListener;
import via.rider.interfaces.RiderConfigurationListener;
import via.rider.managers.FeatureFlags;
import via.rider.managers.RiderConfigurationManager;
import via.rider.managers.SessionManager;
import via.rider.model.RiderStatus;
import via.rider.model.viewModel.InAppUpdateViewModel;
import via.rider.repository.CredentialsRepository;
import via.rider.repository.LocalFeatureToggleRepository;
import via.rider.repository.LocalRiderConfigurationRepository;
import via.rider.repository.LoginEmailRepository;
import via.rider.repository.MainActionsRepository;
import via.rider.repository.NewViaPassRepository;
import via.rider.repository.RideDetailsRepository;
import via.rider.repository.RideRepository;
import via.rider.repository.ShareConfigurationRepository;
import via.rider.repository.UserHelpInfoRepository;
import via.rider.repository.UserPhotoRepository;
import via.rider.util.ActivityViewUtils;
import via.rider.util.ApiErrorUtils;
import via.rider.util.ClientUtil;
import via.rider.util.CitySynchronizer;
import via.rider.util.EmailIntentUtils;
import via.rider.util.DialogUtils;
import via.rider.util.KioskModeUserManager;
import via.rider.util.LastKnownLocationProvider;
import via.rider.util.LatLngUtils;
import via.rider.util.VectorBitmapUtils;

import zendesk.core.AnonymousIdentity;
import zendesk.core.Zendesk;

/**
 * Base class for the app's activities.
 */
@SuppressWarnings("WeakerAccess")
public abstract class BaseViaRiderActivity
        extends PoiPage
        implements GoogleApiClientListener, RiderConfigurationListener {

    /**
     * Assigned in initRepositories. Whether it holds credentials decides riderStatus, and its
     * credentials, or null when there are none, go into every GetCityRequest.
     */
    protected CredentialsRepository credentialsRepository;

    /**
     * Holds the current city. getCityInfo and getCityId read it, so both depend on
     * initRepositories having run.
     */
    protected CityManager cityInfoRepository;
    private static Bitmap cachedBitmap;
    protected SessionManager sessionManager;
    protected DialogManager dialogManager;

    protected AccountManager accountManager;

    /**
     * Computed once in initRepositories from whether credentials exist, and passed with every city
     * update to the city view model. This class assigns it nowhere else.
     */
    protected RiderStatus riderStatus;

    protected RideRepository rideRepository;

    protected LoginEmailRepository loginEmailRepository;

    protected NewViaPassRepository newViaPassRepository;

    protected LocalFeatureToggleRepository localFeatureToggleRepository;

    protected RideDetailsRepository rideDetailsRepository;

    protected RemoteRiderConfigurationRepository remoteRiderConfigurationRepository;

    protected LocalRiderConfigurationRepository localRiderConfigurationRepository;

    protected MainActionsRepository mainActionsRepository;

    protected UserPhotoRepository userPhotoRepository;

    protected UserHelpInfoRepository userHelpInfoRepository;

    protected UpdateAnalyticsProfileUseCase profileUseCase;

    protected ShareConfigurationRepository shareConfigurationRepository;
    /**
     * Scoped to this activity, so the view models fetched through it are the same instances for
     * the activity's lifetime, including across configuration changes.
     */
    protected ViewModelProvider viewModelProvider;

    private InAppUpdateViewModel inAppUpdateViewModel;
    private CityViewModel cityViewModel;

    protected static final ViaLogger logger = ViaLogger.getLogger(BaseViaRiderActivity.class);

    /**
     * A thread-safe FIFO of dialogs that this class only hands out through getComponentQueue.
     * Whatever enqueues and drains it lives outside this class.
     */
    private final Queue<ViaDialog> componentQueue = new LinkedBlockingQueue<>();

    /**
     * True between onStart and onStop. startActivity, startAnimatedActivity and
     * startActivityForResultAnimated launch nothing while it is false. The onlyStart variants can
     * force it to true early.
     */
    protected boolean isStarted = false;

    /**
     * Together with isStarted, it lets startActivityForResult run while the activity is stopped.
     * After a successful launch it is reset to true.
     */
    protected boolean resultAllowed = true;

    /**
     * A location coroutine that subclasses may store. onPause cancels it when it is set.
     */
    protected Job locationJob = null;

    @Nullable
    private static Integer cachedInteger;


    /**
     * Static forwarder used by the anonymous InAppUpdateListener in handleUnsupportedAppVersion
     * when no immediate update is available.
     */
    static void showUpdateError(final BaseViaRiderActivity activity, Throwable throwable, final AccessFromScreenEnum accessFrom, final DialogInterface.OnClickListener listener) {
        activity.showUpdateErrorDialog(throwable, accessFrom,listener);
    }

    /**
     * Throws if the configuration or its sign-up type is null. getSignUpTypeOrEmailPassword wraps
     * it in resolveOrElse with FALSE as the fallback.
     */
    private Boolean isOtpSignUpType() {
        return LocalRiderConfigurationRepository.getInstance(this).getSignUpConfigurations().getSignUpType().equals("otp");
    }

    private String getSignUpType() {
        return LocalRiderConfigurationRepository.getInstance(this).getSignUpConfigurations().getSignUpType();
    }

    /**
     * Runs the caller's listener first so its dismissal logic happens, then opens the support
     * center tagged with the inactive-account source. Because startActivity is overridden, nothing
     * opens while isStarted is false.
     */
    private void onInactiveAccountClick(final DialogInterface.OnClickListener listener, DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onClick(dialog, which);
        }
        startActivity(SupportCenterActivity.createIntent(this, "inactive_account_error"));
    }

    /**
     * Static forwarder that lets the anonymous update listeners in onResume and
     * handleUnsupportedAppVersion start the Play update flow on this activity.
     */
    static void startImmediateUpdate(final BaseViaRiderActivity activity, AppUpdateManager appUpdateManager, AppUpdateInfo appUpdateInfo, int updateType) {
        activity.startImmediateUpdateFlow(appUpdateManager, appUpdateInfo, updateType);
    }

    /**
     * Reports the click to the view model with the caller's listener, then opens the store page
     * either way.
     */
    private void onUpdateConfirmed(final DialogInterface.OnClickListener listener, DialogInterface dialogInterface, int i) {
        inAppUpdateViewModel.onUpdateClicked(listener);
        EmailIntentUtils.openStorePage(this);
    }

    private void onUpdateCancelled(final DialogInterface.OnClickListener listener, DialogInterface dialogInterface, int i) {
        inAppUpdateViewModel.onCancelClicked(listener);
    }

    /**
     * Records the access source and tracks the dialog as shown before displaying it. The dialog
     * text is the throwable's own message, and its buttons route to onUpdateConfirmed and
     * onUpdateCancelled.
     */
    private void showUpdateErrorDialog(Throwable throwable, final AccessFromScreenEnum accessFrom, final DialogInterface.OnClickListener listener) {
        inAppUpdateViewModel.setAccessFrom(accessFrom);
        inAppUpdateViewModel.trackUpdateDialogShown();
        final BaseViaRiderActivity activity = this;
        DialogUtils.showTwoButtonDialog(this, throwable.getMessage(), getString(R.string.update), (dialogInterface, i) -> activity.onUpdateConfirmed(listener, dialogInterface, i), getString(R.string.cancel), (dialog, which) -> activity.onUpdateCancelled(listener, dialog, which), false);
    }

    /**
     * Captures the current city id before sending so the response handler can pass both the old
     * and the new id to CitySynchronizer. When logged out, the request carries null credentials.
     */
    private void requestCity(final ViaLatLng location, final CityLoadedListener callback, @Nullable RequestFailureInvestigation failureInvestigation, final boolean keepMenuInfo, long timeout, @Nullable RetryPolicy retryPolicy) {
        final BaseViaRiderActivity activity = this;
        final Long oldCityId = getCityId();
        BaseRequest request = new GetCityRequest(location, oldCityId, getClientInfo(), credentialsRepository.getCredentials().orElse(null),
                timeout, (GetCityResponse response) -> activity.onCityLoaded(callback, oldCityId, keepMenuInfo, location, retryPolicy, response),
                error -> activity.onCityError(callback, error));
        request.setFailureInvestigation(failureInvestigation).send();
    }

    /**
     * Updates the city view model before notifying the callback. The callback reports success even
     * when the response has no city, and CitySynchronizer runs only when a city is present.
     */
    private void onCityLoaded(CityLoadedListener callback, Long oldCityId, boolean keepMenuInfo, ViaLatLng location, RetryPolicy retryPolicy, GetCityResponse response) {
        City city = response.getCityInfo();
        updateCityInfo(city);
        if (callback != null) {
            callback.onCityLoaded(true);
        }
        if (city != null) {
            CitySynchronizer.updateCity(getCredentials(false), getClientInfo(), oldCityId, city.getCityId(), new CityUpdateCallback(this), localRiderConfigurationRepository.isMenuExists(), keepMenuInfo, location, retryPolicy);
        }
    }

    /**
     * For an AuthError the callback is never invoked, because AuthErrorHandler takes over. For any
     * other error, a non-null callback gets onCityLoaded(false).
     */
    private void onCityError(CityLoadedListener callback, APIError error) {
        logger.error("ViaRiderActivity.getCity.onErrorResponse: " + error.getMessage());
        if (error instanceof AuthError) {
            AuthErrorHandler.handle(this, (AuthError) error);
        } else if (callback != null) {
            callback.onCityLoaded(false);
        }
    }

    /**
     * 2020 is the request code that onActivityResult checks. A SendIntentException is only logged,
     * so the update silently does not start.
     */
    private void startImmediateUpdateFlow(AppUpdateManager appUpdateManager, AppUpdateInfo appUpdateInfo, int updateType) {
        try {
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, updateType, this, 2020);
        } catch (IntentSender.SendIntentException e) {
            logger.error("IMMEDIATE update SendIntentException: " + e);
        }
    }

    private String getSharingPromoCode() {
        return shareConfigurationRepository.getSharingResponse().getPromoCode();
    }

    /**
     * Does nothing unless the LEANPLUM_MESSAGES flag is on. Splash and deeplinking screens pause
     * the message queue. Every other screen unpauses it and flushes delayed messages, so messages
     * wait until a regular screen resumes.
     */
    private void updateLeanplumPauseState() {
        if (FeatureFlags.LEANPLUM_MESSAGES.getValue()) {
            if (this instanceof SplashActivityKt || this instanceof DeeplinkingActivity) {
                LeanplumActions.setQueuePaused(true);
            } else {
                LeanplumActions.setQueuePaused(false);
                LeanplumActions.triggerDelayedMessages();
            }

        }
    }

    protected static void setCachedBitmap(Bitmap cachedBitmap) {
        BaseViaRiderActivity.cachedBitmap = cachedBitmap;
    }

    public static void setCachedInteger(Integer cachedInteger) {
        BaseViaRiderActivity.cachedInteger = cachedInteger;
    }

    /**
     * Get the current location from {@link LastKnownLocationProvider}
     *
     * @return The current location as {@link ViaLatLng}
     */
    public static ViaLatLng getCurrentLocation() {
        // Uses the last known fix from the provider, and falls back to the current city's default
        // location through LatLngUtils.
        return LatLngUtils.getCurrentLocation(LastKnownLocationProvider.getInstance(), CityFeatures.get().getDefaultLocation());
    }

    /**
     * The app's shared repositories and managers, from its Hilt component
     */
    private void initRepositories() {
        // Needs the application context, so it can run in onCreate before super.onCreate. Subclass
        // code that runs during super.onCreate can therefore already use these fields.
        BaseViaRiderActivityEntryPoint entryPoint = EntryPoints.get(getApplicationContext(), BaseViaRiderActivityEntryPoint.class);
        credentialsRepository = entryPoint.credentialsRepository();
        cityInfoRepository = entryPoint.cityManager();
        sessionManager = entryPoint.sessionManager();
        dialogManager = entryPoint.dialogManager();
        accountManager = entryPoint.accountManager();
        // Captured once here. A later login or logout in this activity does not change
        // riderStatus.
        riderStatus = credentialsRepository.getCredentials().isPresent() ? RiderStatus.LOGGED_IN : RiderStatus.LOGGED_OUT;
        rideRepository = entryPoint.rideRepository();
        loginEmailRepository = entryPoint.loginEmailRepository();
        newViaPassRepository = entryPoint.newViaPassRepository();
        localFeatureToggleRepository = entryPoint.localFeatureToggleRepository();
        rideDetailsRepository = entryPoint.rideDetailsRepository();
        remoteRiderConfigurationRepository = entryPoint.remoteRiderConfigurationRepository();
        localRiderConfigurationRepository = entryPoint.localRiderConfigurationRepository();
        mainActionsRepository = entryPoint.mainActionsRepository();
        userPhotoRepository = entryPoint.userPhotoRepository();
        userHelpInfoRepository = entryPoint.userHelpInfoRepository();
        profileUseCase = entryPoint.updateAnalyticsProfileUseCase();
        shareConfigurationRepository = entryPoint.shareConfigurationRepository();
    }

    /**
     * Initialisation of once-created objects
     */
    private void initViewModels() {
        // Must run after super.onCreate, because ViewModelProvider needs the activity's
        // ViewModelStore.
        viewModelProvider = new ViewModelProvider(this);
        inAppUpdateViewModel = viewModelProvider.get(InAppUpdateViewModel.class);
        cityViewModel = viewModelProvider.get(CityViewModel.class);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // When Lokalise is enabled, the base context is wrapped so string lookups go through its
        // wrapper. Otherwise the context is attached unchanged.
        if (ViaRiderApplication.getInstance().isLokaliseEnabled()) {
            super.attachBaseContext(LokaliseContextWrapper.wrap(newBase));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    /**
     * Intent extras take precedence over the last known location. Example: with both extras
     * present it returns their values. If only the latitude extra is set, both coordinates come
     * from the last known fix. With no fix at all, the result is 0,0.
     */
    protected LatLng getCurrentLatLng() {
        ViaLatLng currentLocation = getCurrentLocation();
        double lastKnownLat = currentLocation != null ? currentLocation.getLat() : 0d;
        double lastKnownLng = currentLocation != null ? currentLocation.getLng() : 0d;
        logger.debug("CHECK_CURRENT_LOCATION, getCurrentLocationForMapStart(), lastKnown: " + lastKnownLat + ", " + lastKnownLng);
        // Both keys must be present. The getDoubleExtra defaults only matter if an extra holds a
        // non-double value.
        if (getIntent().hasExtra("via.rider.activities.MapActivity.EXTRA_CURRENT_LOCATION_LAT") && getIntent().hasExtra("via.rider.activities.MapActivity.EXTRA_CURRENT_LOCATION_LNG")) {
            logger.debug("CHECK_CURRENT_LOCATION, return Extra current location: " + getIntent().getDoubleExtra("via.rider.activities.MapActivity.EXTRA_CURRENT_LOCATION_LAT", lastKnownLat) + ", " + getIntent().getDoubleExtra("via.rider.activities.MapActivity.EXTRA_CURRENT_LOCATION_LNG", lastKnownLng));
            return new LatLng(getIntent().getDoubleExtra("via.rider.activities.MapActivity.EXTRA_CURRENT_LOCATION_LAT", lastKnownLat),
                    getIntent().getDoubleExtra("via.rider.activities.MapActivity.EXTRA_CURRENT_LOCATION_LNG", lastKnownLng));
        } else {
            return new LatLng(lastKnownLat, lastKnownLng);
        }
    }

    public Queue<ViaDialog> getComponentQueue() {
        return componentQueue;
    }

    @Override
    public void onApiClientConnected(Bundle bundle) {
        logger.debug("GoogleApiClient: onApiClientConnected(" + bundle + ")");
    }

    /**
     * Subclasses override these two to change the transition that finish plays.
     */
    protected int getFinishEnterAnim() {
        return R.anim.finish_activity_slide_enter;
    }

    protected int getFinishExitAnim() {
        return R.anim.finish_activity_slide_exit;
    }

    public LocalFeatureToggleRepository getLocalFeatureToggleRepository() {
        return localFeatureToggleRepository;
    }

    /**
     * The transition has to be set right after super.finish to apply to this activity's exit.
     * finishWithoutAnimation skips this override.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(getFinishEnterAnim(), getFinishExitAnim());
    }

    protected Long getLastKnownRideId() {
        return rideDetailsRepository.getLastKnownRideId();
    }

    /**
     * Tells the application first, then posts a ConnectivityChangedEvent so bus subscribers can
     * refresh.
     */
    protected void onInternetReconnected() {
        ViaRiderApplication.getInstance().onInternetConnected();
        ViaRiderApplication.getInstance().getEventBus().post(new ConnectivityChangedEvent());
    }

    /**
     * Empty hooks called by locationProvidersReceiver. Subclasses override them to react to
     * location services being switched.
     */
    public void onLocationDisabled() {
    }

    public void onLocationEnabled() {
    }


    /**
     * Races a CountDownTimer against the location provider, and the shared AsyncLocationState lets
     * only the first outcome reach the listener. If the timer wins, the listener gets null. A late
     * fix is then dropped by onAsyncLocation. The timer is not cancelled when a fix arrives: with
     * timeout 3000 it still ticks about every 500 ms, logging each tick, and then finishes without
     * calling the listener.
     */
    protected void requestAsyncLocation(@NonNull final AsyncLocationListener listener, long timeout) {
        LastKnownLocationProvider.AsyncLocationState state = new LastKnownLocationProvider.AsyncLocationState();

        CountDownTimer timer = new CountDownTimer(timeout, 500L) {
            @Override
            public void onTick(long millisUntilFinished) {
                logger.debug("Async location: timer tick. until finished: " + millisUntilFinished);
            }

            @Override
            public void onFinish() {
                logger.debug("Async location: timer finished");
                if (!state.isLocationReceived()) {
                    listener.onLocation(null);
                    state.setTimedOut();
                }
            }
        };
        timer.start();

        LastKnownLocationProvider.getInstance().requestLocation((LastKnownLocationProvider.LatLngCallback) location -> onAsyncLocation(state, listener, location));
    }

    /**
     * load the Rider configuration from the server
     */
    public void loadRiderConfiguration() {
        // Shows the loader and registers no extra listener, so only this activity's own handlers
        // and RiderConfigurationManager see the result.
        loadRiderConfigurationWithListener(null, true);
    }

    /**
     * load the Rider configuration from the server
     */
    public void loadRiderConfigurationWithListener(RiderConfigurationListener listener, boolean showLoader) {
        // Success goes to onConfigurationResponse and failure to onConfigurationError, each
        // carrying the optional listener.
        remoteRiderConfigurationRepository.requestConfiguration(response -> onConfigurationResponse(listener, response), error -> onConfigurationError(listener, error), showLoader);
    }

    public LocalRiderConfigurationRepository getRiderConfigurationRepository() {
        return localRiderConfigurationRepository;
    }

    public void updateCityInfo(City city) {
        // The riderStatus captured at creation is passed with every city.
        cityViewModel.updateCity(city, riderStatus);
    }

    protected void applyRiderProfile(@Nullable RiderProfile profile) {
        profileUseCase.execute(this, profile);
    }

    /**
     * Responsible to update the model after receiving RiderConfiguration
     *
     * @param response the response from the server
     */
    @Override
    public void onRiderConfigurationReceived(GetRiderConfigurationResponse response) {
        // Persists the response before signalling that the configuration arrived, so code reacting
        // to the signal reads the new values.
        localRiderConfigurationRepository.save(response);
        localRiderConfigurationRepository.onConfigurationReceived();
    }

    protected String getSignUpTypeOrDefault() {
        // Returns "email_password" when the sign-up type cannot be resolved through the
        // configuration chain.
        return ObjectUtils.resolveOrElse(this::getSignUpType, "email_password");
    }

    @Override
    public void onApiClientConnectionFailed(ConnectionResult connectionResult) {
        logger.debug("GoogleApiClient: onApiClientConnectionFailed(" + connectionResult + ")");
    }

    protected String getSignUpTypeOrEmailPassword() {
        // If isOtpSignUpType cannot produce a value, the fallback FALSE maps to "email_password".
        // Only a type equal to "otp" yields "otp".
        Boolean isOtpType = ObjectUtils.resolveOrElse(this::isOtpSignUpType, Boolean.FALSE);
        return isOtpType ? "otp" : "email_password";
    }

    public ViaDialog showErrorDialog(Throwable error, DialogInterface.OnClickListener listener) {
        // A null error or an empty message falls back to the generic server error string.
        final String errorMsg = (error != null && !TextUtils.isEmpty(error.getMessage())) ? error.getMessage() : getString(via.rider.infra.R.string.error_server);

        logger.error("showErrorDialog: message = " + errorMsg);

        ViaDialog errorDialog;
        // An inactive account gets a second button that opens the support center. Cancel runs the
        // caller's listener directly. All other errors get a single OK dialog.
        if (error instanceof AccountInactiveError) {
            final BaseViaRiderActivity that = this;
            errorDialog = DialogUtils.showTwoButtonDialog(this, errorMsg, getString(R.string.contact_via),
                    (dialogInterface, i) -> that.onInactiveAccountClick(listener, dialogInterface, i),
                    getString(R.string.cancel),
                    listener, false);
        } else {
            errorDialog = DialogUtils.showOkDialog(this, errorMsg, listener);
        }
        return errorDialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Matches the code used in startImmediateUpdateFlow. Only RESULT_CANCELED is tracked as
        // "cancel". Other non-OK results are just logged, and RESULT_OK does nothing here.
        if (requestCode == 2020) {
            if (resultCode != RESULT_OK) {
                logger.debug("in app update is failed/cancelled");
                if (resultCode == RESULT_CANCELED) {
                    inAppUpdateViewModel.trackUpdateResult("cancel");
                }
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Repositories come before super.onCreate and view models after it.
        initRepositories();
        super.onCreate(savedInstanceState);
        initViewModels();
        FrameRateDetector.attach(this);
    }

    @Override
    protected void onDestroy() {
        KioskModeUserManager.getInstance().onActivityDestroyed(this);
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        logger.error("onLowMemory()");
    }

    @Override
    protected void onPause() {
        // Stops any pending location work while the screen is not in the foreground.
        if (locationJob != null) {
            locationJob.cancel(null);
        }

        // Undoes the FLAG_KEEP_SCREEN_ON that onResume added under the same condition.
        if (SessionManager.getInstance(this).shouldKeepScreenOn()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        KioskModeUserManager.getInstance().onActivityPaused(this);
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. This catch and the next keep onPause from crashing in that case.
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (IllegalArgumentException e) {
            logger.error("receiver already unregistered");
        }

        try {
            unregisterReceiver(locationProvidersReceiver);
        } catch (IllegalArgumentException e) {
            logger.error("receiver already unregistered");
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ViaRiderActivityKTKt.onActivityResumed(this);

        if (SessionManager.getInstance(this).shouldKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        KioskModeUserManager.getInstance().onActivityResumed(this);

        // Registered on each resume and removed on each pause, so broadcasts reach only the
        // foreground activity. RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out.
        registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"), Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(locationProvidersReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"), Context.RECEIVER_NOT_EXPORTED);
        // A fresh AppUpdateManager is created on every resume and captured by the listener, so the
        // update flow starts on the same manager that ran the check.
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
        inAppUpdateViewModel.checkForAvailableUpdate(appUpdateManager, new InAppUpdateListener() {
            @Override
            public void onStartUpdateFlow(AppUpdateInfo info, int requestCode) {
                startImmediateUpdate(BaseViaRiderActivity.this, appUpdateManager, info, requestCode);
            }

            @Override
            public void onUpdateUnavailable() {
            }
        });
        // Runs last so the Leanplum queue state matches the screen that just resumed.
        updateLeanplumPauseState();
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.isStarted = true;
    }

    @Override
    protected void onStop() {
        // Dialogs are dismissed before isStarted goes false, so none stays attached to a stopped
        // activity.
        DialogUtils.dismissDialogs(this);
        this.isStarted = false;
        super.onStop();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        KioskModeUserManager.getInstance().onUserInteraction();
    }

    public void handleError(Throwable throwable, AccessFromScreenEnum accessFrom) throws Throwable {
        // Callers get the update dialog without a listener. Any error that is not
        // UnsupportedAppVersion is rethrown to them.
        handleUnsupportedAppVersion(throwable, accessFrom, null);
    }

    public void handleUnsupportedAppVersion(final Throwable throwable, final AccessFromScreenEnum accessFrom, final DialogInterface.OnClickListener listener) throws Throwable {
        // For UnsupportedAppVersion it first tries an immediate Play update. If none is available,
        // it falls back to a dialog that shows the error message and links to the store.
        if (throwable instanceof UnsupportedAppVersion) {
            logger.debug("UnsupportedAppVersion error, accessFrom " + accessFrom.getValue());
            AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
            inAppUpdateViewModel.checkForImmediateUpdate(appUpdateManager, accessFrom, listener, new InAppUpdateListener() {
                @Override
                public void onStartUpdateFlow(AppUpdateInfo info, int requestCode) {
                    startImmediateUpdate(BaseViaRiderActivity.this, appUpdateManager, info, requestCode);
                }

                @Override
                public void onUpdateUnavailable() {
                    showUpdateError(BaseViaRiderActivity.this, throwable, accessFrom, listener);
                }
            });
        } else {
            throw throwable;
        }
    }

    public boolean isStartedInRide() {
        // Defaults to false when the intent lacks the extra.
        return getIntent().getBooleanExtra("via.rider.activities.ViaRiderActivity.EXTRA_STARTED_IN_RIDE", false);
    }

    protected boolean hasValidCredentials(WhoAmI whoAmI) {
        // All three checks must pass: a non-empty auth token, a non-null account type and a
        // non-zero id. A null WhoAmI is invalid.
        return whoAmI != null &&
                !TextUtils.isEmpty(whoAmI.getAuthToken()) && whoAmI.getAccountType() != null &&
                whoAmI.getId() != 0;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Runs the shared view setup after every layout inflation.
        super.setContentView(layoutResID);
        ActivityViewUtils.onContentViewSet(this);
    }

    @Override
    public void startActivity(Intent intent) {
        // Launches while the activity is stopped are dropped without an error or a log.
        if (this.isStarted) {
            super.startActivity(intent);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Runs when started, or when resultAllowed was set to false. A missing target activity is
        // logged instead of crashing, and in that case resultAllowed is left unchanged.
        if (this.isStarted || !this.resultAllowed) {
            try {
                super.startActivityForResult(intent, requestCode);
                this.resultAllowed = true;
            } catch (ActivityNotFoundException e) {
                logger.error("Can find activity to start", e);
            }
        }
    }

    /**
     * Start an activity with slide animation.
     *
     * @param intent    the intent of the new Activity
     * @param onlyStart when true, the activity is marked as started before starting the new one
     */
    public void startActivityWithSlide(Intent intent, boolean onlyStart) {
        this.startAnimatedActivity(intent, R.anim.start_activity_slide_enter, R.anim.start_activity_slide_exit, onlyStart);
    }

    protected void startAnimatedActivity(Intent intent, int enterAnim, int exitAnim, boolean onlyStart) {
        // onlyStart marks the activity as started, even before onStart, so the launch below is not
        // dropped. The flag is then cleared again by the next onStop.
        if (onlyStart) {
            this.isStarted = true;
        }
        if (this.isStarted) {
            this.startActivity(intent);
            this.overridePendingTransition(enterAnim, exitAnim);
        }
    }

    /**
     * Finishes the current activity and do not animates it
     */
    public void finishWithoutAnimation() {
        // Calls super directly, bypassing the finish override and its transition.
        super.finish();
    }

    /**
     * Start an activity with slide animation
     *
     * @param intent the intent of the new Activity
     */
    public void startActivityWithSlide(Intent intent) {
        startActivityWithSlide(intent, false);
    }

    public void startActivityForResultWithFlag(Intent intent, int requestCode, boolean onlyStart) {
        // Same forcing as startAnimatedActivity: with onlyStart true, the launch goes through even
        // before onStart.
        if (onlyStart) {
            this.isStarted = true;
        }
        this.startActivityForResult(intent, requestCode);
    }

    protected void fetchCity(CityLoadedListener callback, @Nullable RequestFailureInvestigation failureInvestigation) {
        // Uses the default timeout, no retry policy and does not keep menu info.
        fetchCityAtCurrentLocation(callback, failureInvestigation, false, RiderFrontendConsts.DEFAULT_TIMEOUT_IN_MILLIS, null);
    }

    /**
     * Start an activity with slide animation for result
     *
     * @param intent      the intent of the new Activity
     * @param requestCode the requestCode
     */
    public void startActivityForResultSlide(Intent intent, int requestCode) {
        this.startActivityForResultAnimated(
                intent,
                requestCode,
                R.anim.start_activity_slide_enter,
                R.anim.start_activity_slide_exit
        );
    }

    protected void startActivityForResultAnimated(Intent intent, int requestCode, int enterAnimationResourceId, int exitAnimationResourceId) {
        // Checked here, so nothing is launched and no transition is applied while stopped.
        if (this.isStarted) {
            this.startActivityForResult(intent, requestCode);
            this.overridePendingTransition(enterAnimationResourceId, exitAnimationResourceId);
        }
    }

    @Nullable
    public Long getCityId() {
        City city = getCityInfo();
        if (city != null) {
            return city.getCityId();
        } else {
            // Returns Long.MIN_VALUE when no city is known. requestCity sends that value as the
            // old city id.
            return Long.MIN_VALUE;
        }
    }

    public City getCityInfo() {
        return cityInfoRepository.getCity();
    }

    protected void fetchCityAtCurrentLocation(CityLoadedListener callback, final @Nullable RequestFailureInvestigation failureInvestigation, final boolean keepMenuInfo, final long timeout, @Nullable RetryPolicy retryPolicy) {
        final BaseViaRiderActivity context = this;
        // Each call asks the provider for a fresh location and then continues through
        // requestCityIfConnected.
        LastKnownLocationProvider.getInstance().requestLocation((LastKnownLocationProvider.ViaLatLngCallback) location -> context.onLocationForCity(callback, failureInvestigation, keepMenuInfo, timeout, retryPolicy, location));
    }

    private void onLocationForCity(CityLoadedListener callback, RequestFailureInvestigation failureInvestigation, boolean keepMenuInfo, long timeout, RetryPolicy retryPolicy, ViaLatLng location) {
        requestCityIfConnected(location, callback, failureInvestigation, keepMenuInfo,timeout, retryPolicy);
    }

    /**
     * Asks for the rider's location once; a fix that arrives after timeoutMillis is dropped.
     */
    protected void requestCurrentLocation(LastKnownLocationProvider.LatLngCallback callback, long timeoutMillis) {
        // The deadline uses uptimeMillis, which is monotonic but pauses in deep sleep. Example:
        // called at 1000 with timeoutMillis 5000, a fix delivered at 6000 is passed on, and one at
        // 6001 is ignored.
        long deadline = SystemClock.uptimeMillis() + timeoutMillis;
        LastKnownLocationProvider.getInstance().requestLocation((LastKnownLocationProvider.LatLngCallback) location -> {
            if (SystemClock.uptimeMillis() <= deadline) {
                callback.onLocation(location);
            }
        });
    }

    /**
     * Open the share activity, with the sharing promo code when free rides are enabled
     */
    protected void openSpreadTheLoveActivity() {
        // The promo code is looked up only when free rides are enabled. If resolving it fails, an
        // empty string is used. With free rides off, null is passed.
        boolean freeRidesEnabled = localRiderConfigurationRepository.isFreeRidesEnabled();
        String sharingPromoCode = null;
        if (freeRidesEnabled) {
            final BaseViaRiderActivity context = this;
            sharingPromoCode = ObjectUtils.resolve(context::getSharingPromoCode).orElse("");
        }
        startActivityWithSlide(SpreadTheLoveActivity.createIntent(this, sharingPromoCode, freeRidesEnabled));
    }

    protected void requestCityIfConnected(ViaLatLng location, final CityLoadedListener callback, @Nullable RequestFailureInvestigation failureInvestigation, final boolean keepMenuInfo, long timeout, @Nullable RetryPolicy retryPolicy) {
        // With no fix, the DEFAULT_LOCATION feature flag supplies the coordinates, so a request is
        // still made.
        if (location == null) {
            location = new ViaLatLng(FeatureFlags.DEFAULT_LOCATION.getValue().getLatitude().doubleValue(),
                    FeatureFlags.DEFAULT_LOCATION.getValue().getLongitude().doubleValue());
        }
        // With no connectivity, no request is sent and a non-null callback gets
        // onCityLoaded(false) immediately.
        if (ConnectivityUtils.isConnected(this)) {
            requestCity(location, callback, failureInvestigation, keepMenuInfo, timeout, retryPolicy);
        } else {
            logger.error("ViaRiderActivity.getCity.onErrorResponse: no internet");
            if (callback != null) {
                callback.onCityLoaded(false);
            }
        }
    }

    public ClientInfo getClientInfo() {
        // A new ClientUtil is built on each call, from the base context.
        return (new ClientUtil(getBaseContext())).getClientInfo();
    }

    /**
     * Loads the {@link WhoAmI} from the {@link CredentialsRepository}.
     * If the credentials are not available, goes to the splash screen.
     *
     * @return a valid {@link WhoAmI} object; <code>null</code> otherwise
     */
    public WhoAmI getCredentialsOrExit() {
        Optional<WhoAmI> credentials = credentialsRepository.getCredentials();
        // Navigates to the splash screen and returns null. Callers must still handle the null
        // return.
        if (!credentials.isPresent()) {
            VectorBitmapUtils.goToSplashScreen(this);
            return null;
        }
        return credentials.get();
    }

    public WhoAmI getCredentials(boolean doGoToSplashScreen) {
        Optional<WhoAmI> credentials = credentialsRepository.getCredentials();
        if (!credentials.isPresent()) {
            // Same lookup as getCredentialsOrExit, but navigation is optional. The result is null
            // whenever credentials are missing.
            if (doGoToSplashScreen) {
                VectorBitmapUtils.goToSplashScreen(this);
            }
            return null;
        }
        return credentials.get();
    }

    /**
     * Set user identity on Zendesk
     *
     * @param riderProfile User profile
     */
    protected void setZendeskIdentity(RiderProfile riderProfile) {
        // The identity carries the rider's full name and email, so both the name and the contact
        // must be non-null.
        Zendesk.INSTANCE.setIdentity(new AnonymousIdentity.Builder()
                .withNameIdentifier(riderProfile.getName().getFullName())
                .withEmailIdentifier(riderProfile.getContact().getEmail())
                .build());
    }

    private static Unit onAccountError(ErrorListener errorListener, ApiCallResult.ApiFailure it) {
        // Only exceptions recognised as APIError reach errorListener. Any other failure returns
        // without calling it. Unit is returned because the callback is a Kotlin function.
        if (ApiErrorUtils.isApiError(it.getException())) {
            errorListener.onErrorResponse((APIError) it.getException());
        }
        return Unit.INSTANCE;
    }

    private static Unit onAccountResponse(ResponseListener listener, ApiCallResult.ApiResponse it) {
        // Casts the payload to GetAccountResponse before handing it to the listener.
        listener.onResponse((GetAccountResponse) it.getResponse());
        return Unit.INSTANCE;
    }

    public void fetchAccount(boolean showErrorDialog, ResponseListener<GetAccountResponse> listener, ErrorListener errorListener, RequestFailureInvestigation failureInvestigation) {
        // The account fetch passes only the failure investigation and adapts both Kotlin result
        // callbacks to the Java listeners.
        accountManager.getAccount(true, null, null,
                null, failureInvestigation, it -> onAccountResponse(listener, it), it -> onAccountError(errorListener, it));
    }

    protected boolean isLocationServicesEnabled() {
        return LocationUtils.isLocationServicesEnabled(this);
    }

    private static void onAsyncLocation(LastKnownLocationProvider.AsyncLocationState state, AsyncLocationListener listener, LatLng location) {
        // A fix that arrives after the timer has fired is dropped. Otherwise it is delivered and
        // recorded, so the timer's onFinish skips its null callback.
        if (!state.isTimedOut()) {
            listener.onLocation(location);
            state.setLocationReceived();
        }
    }

    private void onConfigurationResponse(RiderConfigurationListener listener, GetRiderConfigurationResponse response) {
        // The order is: this activity persists the response, then the caller's listener, then
        // RiderConfigurationManager, so the listener and the manager both run after the save.
        this.onRiderConfigurationReceived(response);
        if (listener != null) {
            listener.onRiderConfigurationReceived(response);
        }
        RiderConfigurationManager.getInstance().onConfigurationReceived(response);
    }

    private void onConfigurationError(RiderConfigurationListener listener, APIError it) {
        // On error, the caller's listener runs before this activity's own handling, which may hand
        // off to AuthErrorHandler.
        if (listener != null) {
            listener.onRiderConfigurationError(it);
        }
        this.onRiderConfigurationError(it);
    }

    @Override
    public void onRiderConfigurationError(APIError error) {
        logger.error("getRiderConfiguration onErrorResponse: " + error.getMessage());
        if (error instanceof AuthError) {
            AuthErrorHandler.handle(this, (AuthError) error);
        } else if (error.isFinishedRetries()) {
            localRiderConfigurationRepository.onAllRetriesFailed();
        }
    }

    private BroadcastReceiver locationProvidersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only to PROVIDERS_CHANGED. It reads the current location-services state,
            // because the intent itself does not say whether services went on or off.
            if (!TextUtils.isEmpty(intent.getAction()) &&
                    intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
                // location provider changed action
                if (isLocationServicesEnabled()) {
                    //locationProviderEnabled
                    onLocationEnabled();
                } else {
                    //locationProviderDisabled
                    onLocationDisabled();
                }
            }
        }
    };

    /**
     * A broadcast receiver to get Internet connectivity events
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips the sticky broadcast delivered at registration, so every onResume does not
            // count as a reconnection. Later broadcasts count as connected when either the active
            // or the mobile network info is non-null.
            if (!isInitialStickyBroadcast()) {
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                NetworkInfo mobileNetworkInfo = connectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (activeNetworkInfo != null || mobileNetworkInfo != null) {
                    logger.debug("connected to internet");
                    onInternetReconnected();
                }
            }
        }
    };
}
