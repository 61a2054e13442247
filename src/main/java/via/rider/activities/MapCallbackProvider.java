/*
 * Sets up a map-side screen and keeps its Google API client tied to the lifecycle. onCreate builds
 * the layout, toolbar, payment section and client, onStart connects the client and onStop
 * disconnects it, and the connect or fail callbacks go to onApiClientConnected or
 * onApiClientConnectionFailed. Switching profile starts at openProfileSwitcher, which lists the
 * cached account's other personas. choosePersona then changes the persona on the server, fetches
 * the account again and calls onPersonaChanged, wrapping the whole request in
 * onLoadingChanged(true) and onLoadingChanged(false).
 */
package via.rider.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.ridewithvia.lou.saintlouis.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import via.rider.account.data_manager.AccountManager;
import via.rider.analytics.enums.AccessFromScreenEnum;
import via.rider.frontend.entity.auth.WhoAmI;
import via.rider.frontend.entity.clientinfo.ClientInfo;
import via.rider.frontend.entity.person.PersonaInfo;
import via.rider.frontend.entity.person.PersonaType;
import via.rider.frontend.response.GetAccountResponse;
import via.rider.infra.entity.announcement.Announcement;
import via.rider.infra.frontend.error.APIError;
import via.rider.infra.interfaces.ActionCallback;
import via.rider.infra.model.RequestFailureInvestigation;
import via.rider.repository.LocalRiderConfigurationRepository;
import via.rider.repository.ProfilesRepository;
import via.rider.util.AnnouncementUtil;
import via.rider.util.ProfileUtils;

/**
 * Base of the screens beside the map that need the rider's account, profile and payment method:
 * the toolbar, the payment section, the profile switcher, and the Google API client whose
 * connection (or failure) tells the screen to load its data.
 */
public abstract class MapCallbackProvider extends BaseViaRiderActivity
    implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Null when the layout has no R.id.rlCardForPurchase, which is why updatePaymentSection checks
     * it first.
     */
    protected View paymentSection;
    /**
     * Found through getToolbarId(); the navigation icon is set only when this is an actual
     * Toolbar.
     */
    protected View toolbarView;
    /**
     * True from onResume until onPause; it is cleared before super.onPause so code running during
     * the pause already sees the screen as inactive.
     */
    protected boolean isActive;
    protected LocalRiderConfigurationRepository configRepository;
    /**
     * Built in onCreate, connected in each onStart and disconnected in each onStop;
     * runWithApiClient treats a null client as not connected.
     */
    private GoogleApiClient apiClient;

    public abstract int getLayoutId();

    /**
     * In choosePersona this gets true once and then false in each of its three outcomes: account
     * refreshed, refresh failed, or persona change failed.
     */
    protected abstract void onLoadingChanged(boolean loading);

    /**
     * Hands the base class the same layout that onCreate falls back to, so both paths inflate one
     * layout.
     */
    @Override
    public int getLayoutResId() {
        return getLayoutId();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configRepository = LocalRiderConfigurationRepository.getInstance(this);
        // the base sets the content from getLayoutResId(); set it here when it did not
        if (((ViewGroup) findViewById(android.R.id.content)).getChildCount() == 0) {
            setContentView(getLayoutId());
        }
        toolbarView = findViewById(getToolbarId());
        paymentSection = findViewById(R.id.rlCardForPurchase);
        // The default icon 0 means no icon, so the back arrow appears only on screens that
        // override getNavigationIcon.
        if (toolbarView instanceof Toolbar && getNavigationIcon() != 0) {
            Toolbar toolbar = (Toolbar) toolbarView;
            toolbar.setNavigationIcon(getNavigationIcon());
            // Back goes through the dispatcher so that registered OnBackPressedCallbacks run
            // before the activity finishes.
            toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        }
        // Only built here; it does not connect until onStart, and this activity receives both its
        // connect and its failure callbacks.
        apiClient = new GoogleApiClient.Builder(this)
            .addApi(LocationServices.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        apiClient.connect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    protected void onPause() {
        isActive = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Disconnecting before super.onStop pairs each connect in onStart with one disconnect.
        apiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        onApiClientConnected(bundle);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // A suspension is only logged here; nothing is reloaded.
        logger.debug("GoogleApiClient: connection suspended, cause " + cause);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        onApiClientConnectionFailed(connectionResult);
    }

    /**
     * Runs the action now with whether the API client is connected; the investigation names the
     * caller in the log.
     */
    protected void runWithApiClient(ActionCallback<Boolean> action, RequestFailureInvestigation investigation) {
        // An action run before onCreate, or while the client is still connecting, is still called,
        // but with false.
        boolean connected = apiClient != null && apiClient.isConnected();
        logger.debug("runWithApiClient: connected = " + connected + ", " + investigation);
        action.call(connected);
    }

    @DrawableRes
    protected int getNavigationIcon() {
        return 0;
    }

    @Nullable
    protected String getToolbarTitleKey() {
        return null;
    }

    protected boolean shouldShowOptionsMenu() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When the screen opts out, super is not called and false hides the menu; otherwise the
        // result is super's.
        return shouldShowOptionsMenu() && super.onCreateOptionsMenu(menu);
    }

    /**
     * Also sent with the persona change and written into the feedback text.
     */
    protected AccessFromScreenEnum getAccessFromScreen() {
        return AccessFromScreenEnum.NotAvailable;
    }

    protected boolean shouldShowPaymentSection() {
        return true;
    }

    /**
     * Shows the payment section when the screen wants it.
     */
    public void updatePaymentSection() {
        if (paymentSection != null) {
            paymentSection.setVisibility(shouldShowPaymentSection() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Called once the rider switched to another profile and the account was fetched again.
     */
    public void onPersonaChanged(PersonaType personaType) {
        // Overrides that do not call super leave the payment section's visibility as it was before
        // the switch.
        updatePaymentSection();
    }

    @Nullable
    protected WhoAmI getRequestAuth() {
        // With no stored credentials this is null, and the feedback text and persona change get
        // null for the rider.
        return credentialsRepository.getCredentials().orElse(null);
    }

    protected ClientInfo getClientDetails() {
        return getClientInfo();
    }

    protected void launchActivity(Intent intent) {
        startActivity(intent);
    }

    protected void applyOpenTransition() {
        overridePendingTransition(R.anim.start_activity_slide_enter, R.anim.start_activity_slide_exit);
    }

    protected boolean hasActiveRide() {
        return rideRepository != null && rideRepository.getRideId().isPresent();
    }

    /**
     * What a feedback mail says about the rider and the app.
     */
    public String getFeedbackInfo() {
        // With no credentials the first line reads "Rider: -"; the client line uses ClientInfo's
        // string form.
        WhoAmI whoAmI = getRequestAuth();
        ClientInfo clientInfo = getClientDetails();
        return "Rider: " + (whoAmI != null ? whoAmI.getId() : "-")
            + "\nCity: " + getCityId()
            + "\nScreen: " + getAccessFromScreen().getValue()
            + "\nClient: " + clientInfo;
    }

    /**
     * Handles the errors every screen handles the same way (an unsupported app version) and
     * rethrows the rest for the caller.
     */
    protected void processApiError(APIError error, AccessFromScreenEnum accessFrom) throws Throwable {
        handleError(error, accessFrom);
    }

    protected void showAnnouncement(Announcement announcement) {
        AnnouncementUtil.showAnnouncementDialog(this, announcement, null, null);
    }

    /**
     * Lets the rider choose another of the account's profiles; after the switch the account is
     * fetched again and [onPersonaChanged] is called with the new profile's type.
     */
    protected void openProfileSwitcher() {
        // Uses the account already held by AccountManager without fetching it; a null account or
        // null persona list gives an empty list, and the switcher then does nothing.
        GetAccountResponse account = AccountManager.get().getData().getValue();
        List<PersonaInfo> personas = account != null && account.getPersonas() != null
            ? account.getPersonas() : new ArrayList<>();
        PersonaInfo current = ProfileUtils.getCurrentPersona();
        List<PersonaInfo> choices = new ArrayList<>();
        List<CharSequence> names = new ArrayList<>();
        for (PersonaInfo persona : personas) {
            // Drops the current persona (compared with equals) and personas without a type,
            // because the label comes from the type's text id.
            if (!persona.equals(current) && persona.getPersonaType() != null) {
                choices.add(persona);
                names.add(getString(persona.getPersonaType().getTextId()));
            }
        }
        // An account with only the current persona shows no dialog at all.
        if (choices.isEmpty()) {
            return;
        }
        // choices and names are filled in the same loop, so the tapped index picks the matching
        // persona: with [A current, B, C] the list shows B and C, and tapping the second picks C.
        new AlertDialog.Builder(this)
            .setItems(names.toArray(new CharSequence[0]),
                (DialogInterface dialog, int which) -> choosePersona(current, choices.get(which)))
            .show();
    }

    private void choosePersona(@Nullable PersonaInfo current, PersonaInfo chosen) {
        onLoadingChanged(true);
        // Sends both the old and the new persona bodies; on success it forces an account fetch so
        // the cached account reflects the new persona before onPersonaChanged runs.
        new ProfilesRepository().changePersona(getRequestAuth(), getCityId(), getClientDetails(),
            personaBody(current), personaBody(chosen), getAccessFromScreen(),
            response -> AccountManager.get().fetchAccount(true, null, null, null,
                new RequestFailureInvestigation(getClass(), "choosePersona"),
                result -> {
                    onLoadingChanged(false);
                    onPersonaChanged(chosen.getPersonaType());
                    // These callbacks are Kotlin function types called from Java, so they must
                    // return Unit.
                    return kotlin.Unit.INSTANCE;
                },
                failure -> {
                    onLoadingChanged(false);
                    showErrorDialog(failure.getException(), null);
                    return kotlin.Unit.INSTANCE;
                }),
            error -> {
                onLoadingChanged(false);
                showErrorDialog(error, null);
            });
    }

    @Nullable
    private static Map<String, Object> personaBody(@Nullable PersonaInfo persona) {
        // A missing current persona becomes a null body rather than an empty map.
        if (persona == null) {
            return null;
        }
        Map<String, Object> body = new java.util.HashMap<>();
        body.put("persona_id", persona.getPersonaId());
        body.put("persona_type", persona.getPersonaType());
        return body;
    }
}
