/*
 * Turns a change of the WAV toggle into a rider profile update. applyWavToggle disables the toggle
 * view and can ask for confirmation first. updateWavProfile then sets the flag on the RiderProfile
 * and saves it through ProfileUtils. On success it refreshes the session city, shows the server
 * message, logs analytics, refetches the account and then reloads feature toggles. The view's
 * clickable state acts as a busy lock: it is cleared on entry and set again on cancel, after the
 * account fetch, or through restoreClickable on profile update errors.
 */
package via.rider.util;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mparticle.MParticle;
import com.ridewithvia.lou.saintlouis.R;

import java.util.HashMap;
import java.util.Map;

import via.rider.activities.BaseViaRiderActivity;
import via.rider.activities.listeners.ProfileUpdateListener;
import via.rider.frontend.RiderFrontendConsts;
import via.rider.frontend.entity.rider.RiderProfile;
import via.rider.frontend.request.FeatureTogglesRequest;
import via.rider.frontend.response.FeatureTogglesResponse;
import via.rider.frontend.response.GetAccountResponse;
import via.rider.frontend.response.UpdateProfileResponse;
import via.rider.infra.analytics.AnalyticsLogger;
import via.rider.infra.entity.announcement.AnnouncementButton;
import via.rider.infra.entity.announcement.AnnouncementButtonAction;
import via.rider.infra.frontend.error.APIError;
import via.rider.infra.frontend.listeners.ErrorListener;
import via.rider.infra.frontend.listeners.ResponseListener;
import via.rider.infra.logging.ViaLogger;
import via.rider.infra.model.RequestFailureInvestigation;
import via.rider.managers.AppSessionManager;

public class WavUtils {
    private static final ViaLogger logger = ViaLogger.getLogger(WavUtils.class);

    /**
     * Package-private accessor that the anonymous profile listener in updateWavProfile uses for
     * logging.
     */
    static ViaLogger getLogger() {
        return logger;
    }

    /**
     * onComplete is reached only through restoreClickable, that is on profile update errors or via
     * notifyToggleDone. It is never called after a successful update or a cancel.
     */
    public interface ToggleCallback {
        void onComplete();
    }

    /**
     * Lets other code in the package finish a toggle the same way the error paths do: re-enable
     * the view, then call onComplete.
     */
    static void notifyToggleDone(View wavToggle, ToggleCallback callback) {
        restoreClickable(wavToggle, callback);
    }

    /**
     * logWavToggle distinguishes only MAP; ACCOUNT and CONCESSIONS are both logged as "account".
     */
    public enum Source {MAP, ACCOUNT, CONCESSIONS}

    // ----------------------------------------------------------------------------
    // region Accessible methods
    // ----------------------------------------------------------------------------

    public static void applyWavToggle(@NonNull final BaseViaRiderActivity activity,
                                      @NonNull final View wavToggle,
                                      @NonNull final RiderProfile riderProfile,
                                      @NonNull final ResponseListener<Boolean> responseListener,
                                      final boolean isToggled,
                                      @Nullable final ResponseListener<UpdateProfileResponse> updateProfileResponseListener,
                                      @NonNull final ResponseListener<GetAccountResponse> accountResponseListener,
                                      @NonNull final ErrorListener errorListener,
                                      @NonNull final ToggleCallback callback,
                                      @NonNull final Source source,
                                      final boolean showConfirmationDialog) {
        // Disabling the view first stops a second tap from starting another update while the
        // dialog is open or the request is running.
        wavToggle.setClickable(false);

        if (showConfirmationDialog) {
            // OK runs the update. Cancel only re-enables the view, leaving the profile untouched
            // and the callback uncalled.
            DialogUtils.showTwoButtonDialog(
                    activity,
                    activity.getString(R.string.wav_toggle_confirmation_text),
                    activity.getString(R.string.ok),
                    (dialog, which) -> applyWavToggleAfterConfirm(
                            activity,
                            wavToggle,
                            riderProfile,
                            responseListener,
                            isToggled,
                            updateProfileResponseListener,
                            accountResponseListener,
                            errorListener,
                            callback,
                            source,
                            dialog,
                            which),
                    activity.getString(R.string.cancel),
                    (dialog, which) -> cancelWavToggle(wavToggle, dialog, which),
                    false
            );
        } else {
            updateWavProfile(
                    activity,
                    wavToggle,
                    riderProfile,
                    responseListener,
                    isToggled,
                    updateProfileResponseListener,
                    accountResponseListener,
                    errorListener,
                    callback,
                    source
            );
        }
    }

    /**
     * Adapts the dialog click signature to updateWavProfile; dialog and which are not used.
     */
    private static void applyWavToggleAfterConfirm(final BaseViaRiderActivity activity,
                                                   final View wavToggle,
                                                   final RiderProfile riderProfile,
                                                   final ResponseListener<Boolean> responseListener,
                                                   final boolean isToggled,
                                                   final ResponseListener<UpdateProfileResponse> updateProfileResponseListener,
                                                   final ResponseListener<GetAccountResponse> accountResponseListener,
                                                   final ErrorListener errorListener,
                                                   final ToggleCallback callback,
                                                   final Source source,
                                                   final DialogInterface dialog,
                                                   final int which) {
        updateWavProfile(
                activity,
                wavToggle,
                riderProfile,
                responseListener,
                isToggled,
                updateProfileResponseListener,
                accountResponseListener,
                errorListener,
                callback,
                source
        );
    }

    /**
     * Cancelling does not call the ToggleCallback.
     */
    private static void cancelWavToggle(final View wavToggle, final DialogInterface dialog, final int which) {
        wavToggle.setClickable(true);
    }

    /**
     * Example: isToggled true with source CONCESSIONS logs is_wav Yes and source account as a user
     * preference event.
     */
    public static void logWavToggle(final boolean isToggled, @NonNull Source source) {
        Map<String, String> map = new HashMap<>();
        map.put("is_wav", isToggled ? "Yes" : "No");

        String statusValue;

        if (Source.MAP.equals(source)) {
            statusValue = "map";
        } else {
            statusValue = "account";
        }

        map.put("source", statusValue);
        AnalyticsLogger.logCustomProperty("wav_toggle", MParticle.EventType.UserPreference, map);
    }


    // endregion

    // ----------------------------------------------------------------------------
    // region Private methods
    // ----------------------------------------------------------------------------

    private static void updateWavProfile(@NonNull final BaseViaRiderActivity activity,
                                         @NonNull final View wavToggle,
                                         @NonNull final RiderProfile riderProfile,
                                         @NonNull final ResponseListener<Boolean> responseListener,
                                         final boolean isToggled,
                                         @Nullable final ResponseListener<UpdateProfileResponse> updateProfileResponseListener,
                                         @NonNull final ResponseListener<GetAccountResponse> accountResponseListener,
                                         @NonNull final ErrorListener errorListener,
                                         @NonNull final ToggleCallback callback,
                                         @NonNull final Source source) {
        wavToggle.setClickable(false);
        // The profile flag is set before the server confirms, and the error path sets it back.
        // responseListener gets true here as the start signal and false when the flow ends or
        // fails.
        riderProfile.setWavRequired(isToggled);
        responseListener.onResponse(true);

        ProfileUtils.updateProfile(activity, riderProfile, new ProfileUpdateListener() {
            @Override
            public void onUpdated(UpdateProfileResponse response) {
                WavUtils.getLogger().debug("WAVToggle: state changed");

                AppSessionManager.getInstance().updateCity(activity.getCityId());

                if (updateProfileResponseListener != null) {
                    updateProfileResponseListener.onResponse(response);
                }
                // Shows the server's message to the rider before analytics is logged.
                DialogUtils.showMessage(activity, response.getMessage());
                logWavToggle(isToggled, source);

                // Refetches the account. On success the view is re-enabled and feature toggles are
                // reloaded; on failure the error is passed on.
                activity.fetchAccount(true,
                        account -> onAccountFetched(wavToggle, accountResponseListener, activity, responseListener, account),
                        error -> onFetchAccountFailed(responseListener, errorListener, wavToggle, error),
                        new RequestFailureInvestigation(getClass(), "WavToggle: onCheckedChanged, success"));
            }

            @Override
            public void onError(APIError APIError) {

                WavUtils.getLogger().error("WAVToggle: can't change state", APIError);
                // Sets the flag to the opposite of the requested value.
                riderProfile.setWavRequired(!isToggled);

                responseListener.onResponse(false);
                // Pressing the button of either dialog below finishes the toggle, so the view
                // stays disabled while the dialog is shown.
                DialogInterface.OnClickListener onOkClickListener = (dialog, which) -> restoreClickable(wavToggle, callback);
                // An announcement body takes precedence over a frontend error text; with neither,
                // the toggle finishes at once. The button label defaults to OK, and when several
                // buttons have the DISMISS action the last one's label is used.
                if (APIError.getAnnouncement() != null && !TextUtils.isEmpty(APIError.getAnnouncement().getBody())) {
                    String buttonLabel = activity.getString(R.string.ok);
                    if (APIError.getAnnouncement().getButtons() != null && !APIError.getAnnouncement().getButtons().isEmpty()) {
                        for (AnnouncementButton button : APIError.getAnnouncement().getButtons()) {
                            if (AnnouncementButtonAction.DISMISS.equals(button.getAction())) {
                                buttonLabel = button.getLabel();
                            }
                        }
                    }
                    DialogUtils.showSingleButtonDialog(activity, APIError.getAnnouncement().getBody(), buttonLabel,
                            onOkClickListener);
                } else if (!TextUtils.isEmpty(APIError.getFrontendError())) {
                    DialogUtils.showErrorDialog(activity, APIError.getFrontendError(), onOkClickListener);
                } else {
                    restoreClickable(wavToggle, callback);
                }
            }

            // The view is enabled again before the feature toggles request runs; the
            // ToggleCallback is not called on this path.
            private void onAccountFetched(final View wavToggle,
                                          final ResponseListener<GetAccountResponse> accountResponseListener,
                                          final BaseViaRiderActivity activity,
                                          final ResponseListener<Boolean> responseListener,
                                          final GetAccountResponse account) {
                wavToggle.setClickable(true);
                accountResponseListener.onResponse(account);
                // Feature toggles are reloaded after the account, using the activity's
                // credentials, city and client info.
                new FeatureTogglesRequest(activity.getCredentialsOrExit(), activity.getCityId(), activity.getClientInfo(), RiderFrontendConsts.SUPPORTED_PAYMENT_METHODS,
                        featureTogglesResponse -> saveFeatureToggles(activity, responseListener, featureTogglesResponse), error -> onFeatureTogglesError(responseListener, error)).setFailureInvestigation(new RequestFailureInvestigation(getClass(), "requestFeatureToggles")).send();
            }

            private void onFeatureTogglesError(final ResponseListener<Boolean> responseListener, APIError error) {
                responseListener.onResponse(false);
            }

            // Saves the new toggles and then reports false to responseListener, the same value the
            // failure paths send.
            private void saveFeatureToggles(final BaseViaRiderActivity activity, final ResponseListener<Boolean> responseListener, final FeatureTogglesResponse featureTogglesResponse) {
                activity.getLocalFeatureToggleRepository().save(featureTogglesResponse);
                responseListener.onResponse(false);
            }

            // Reports false, passes the error on and re-enables the view, without calling the
            // ToggleCallback.
            private void onFetchAccountFailed(final ResponseListener<Boolean> responseListener, final ErrorListener errorListener, final View wavToggle, final APIError error) {
                responseListener.onResponse(false);
                errorListener.onErrorResponse(error);
                wavToggle.setClickable(true);
            }
        });
    }

    /**
     * Shared end of a toggle: the view becomes clickable again, then the caller's callback runs.
     */
    private static void restoreClickable(final View wavToggle, final ToggleCallback callback) {
        wavToggle.setClickable(true);
        callback.onComplete();
    }

    // endregion
}
