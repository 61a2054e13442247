/*
 * Shows a rider's subscription screen, where they can browse purchase options, open one option's
 * details, buy it, or manage the auto-renew setting of an active subscription. When the API client
 * connects, or fails to, the rider account is fetched once. AccountResponseListener then shows
 * either the option list or the active subscription, fills purchaseOptions, and may open an option
 * whose id was passed in the intent. A purchase runs from a confirmation dialog to
 * confirmPaymentUseCase, which yields a payment nonce, then to PurchaseRequest, whose listeners
 * show the new subscription or the error. purchaseInProgress blocks a second purchase until the
 * attempt ends, and each balance update is handed back to the caller through setResult.
 */
package via.rider.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.mparticle.MParticle;
import com.ridewithvia.lou.saintlouis.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import dagger.hilt.android.AndroidEntryPoint;
import javax.inject.Inject;
import kotlin.Unit;

import via.rider.ViaRiderApplication;
import via.rider.account.data_manager.AccountManager;
import via.rider.analytics.enums.AccessFromScreenEnum;
import via.rider.components.CustomLinkerBar;
import via.rider.components.CustomTextView;
import via.rider.dialog.NewMessageDialog;
import via.rider.features.payments.providers.PaymentProvider;
import via.rider.features.payments.usecase.ConfirmPaymentUseCase;
import via.rider.fragments.ActiveSubscriptionFragment;
import via.rider.fragments.SubscriptionDetailsFragment;
import via.rider.fragments.SubscriptionListFragment;
import via.rider.frontend.entity.payment.PaymentMethodDetails;
import via.rider.frontend.entity.payment.PaymentMethodType;
import via.rider.frontend.entity.payment.PaymentNonce;
import via.rider.frontend.entity.person.PersonaInfo;
import via.rider.frontend.entity.person.PersonaType;
import via.rider.frontend.entity.purchase.BuySubscriptionInfo;
import via.rider.frontend.entity.purchase.PaymentAction;
import via.rider.frontend.entity.purchase.Subscription;
import via.rider.frontend.entity.purchase.SubscriptionPurchaseOption;
import via.rider.frontend.entity.rider.AccountBalance;
import via.rider.frontend.entity.rider.RiderAccount;
import via.rider.frontend.error.CreditCardInvalid;
import via.rider.frontend.error.PaymentError;
import via.rider.frontend.error.TException;
import via.rider.frontend.network.ApiCallResult.ApiFailure;
import via.rider.frontend.network.ApiCallResult.ApiResponse;
import via.rider.frontend.request.AutoRenewRequest;
import via.rider.frontend.request.PurchaseRequest;
import via.rider.frontend.request.SubscriptionDetailsRequest;
import via.rider.frontend.request.body.SubscriptionDetailsBody;
import via.rider.frontend.response.GetAccountResponse;
import via.rider.frontend.response.GetExtendedSubscriptionDetailsResponse;
import via.rider.frontend.response.MakePurchaseResponse;
import via.rider.frontend.response.SetAutoRenewResponse;
import via.rider.infra.analytics.AnalyticsLogger;
import via.rider.infra.frontend.error.APIError;
import via.rider.infra.frontend.listeners.ErrorListener;
import via.rider.infra.frontend.listeners.ResponseListener;
import via.rider.infra.logging.ViaLogger;
import via.rider.infra.model.RequestFailureInvestigation;
import via.rider.infra.utils.ConnectivityUtils;
import via.rider.infra.utils.ObjectUtils;
import via.rider.interfaces.ActiveSubscriptionListener;
import via.rider.interfaces.SubscriptionDetailsListener;
import via.rider.interfaces.SubscriptionListListener;
import via.rider.managers.FeatureFlags;
import via.rider.model.payments.NonceCreationException;
import via.rider.model.payments.PaymentRequest;
import via.rider.model.payments.TechnicalIssueException;
import via.rider.repository.RideCounterRepository;
import via.rider.util.AnnouncementUtil;
import via.rider.util.BalanceFormatter;
import via.rider.util.DeviceUtils;
import via.rider.util.DialogUtils;
import via.rider.util.EmailIntentUtils;
import via.rider.util.ImageLoader;
import via.rider.util.ProfileUtils;

/**
 * Owns three fragments, created once in onCreate and swapped into flFragmentContainer by
 * showFragment, and receives their callbacks through the listener interfaces.
 * confirmPaymentUseCase and paymentProvider are injected fields and are used only when a purchase
 * is confirmed.
 */
@AndroidEntryPoint(MapCallbackProvider.class)
public class ViaPassActivity extends Hilt_ViaPassActivity implements View.OnClickListener, SubscriptionListListener,
    SubscriptionDetailsListener, ActiveSubscriptionListener {
    private static final ViaLogger logger = ViaLogger.getLogger(ViaPassActivity.class);


    /**
     * Keys of the analytics property maps built in buildAnalyticsParams, logPurchaseResult and
     * logConflictMessage. The string values are the property names that get reported, so changing
     * one changes the logged data rather than only the code.
     */
    private static final String ANALYTICS_FIELD_CITY_ID = "city_id";
    private static final String ANALYTICS_FIELD_DISPLAY_COST = "display_cost";
    private static final String ANALYTICS_FIELD_TERM_DAYS = "term_days";
    private static final String ANALYTICS_FIELD_SOURCE = "source";
    private static final String ANALYTICS_FIELD_OPTION_ID = "credit_purchase_option_id";
    private static final String ANALYTICS_FIELD_OPTION_EXPLANATION = "viapass_name";
    private static final String ANALYTICS_FIELD_SUBSCRIPTION_TYPE = "viapass_type";
    private static final String ANALYTICS_FIELD_CAMPAIGN_ID = "campaign_id";
    private static final String ANALYTICS_FIELD_OPTION_INDEX = "index_in_list";
    private static final String ANALYTICS_FIELD_OPTION_ERROR_TYPE = "error_type";
    private static final String ANALYTICS_FIELD_PROFILE_TYPE = "profile_type";
    /**
     * Reported as profile_type when ProfileUtils has no current persona.
     */
    private static final String NO_PROFILE_TYPE = "N/A";
    @Nullable
    private String campaignId;
    /**
     * Set to true as soon as the purchase confirmation opens, so that onPurchaseClicked ignores
     * further taps. Cleared on cancel, when offline, on a nonce error, on a purchase response or
     * error, and in onStop.
     */
    private Boolean purchaseInProgress = false;
    /**
     * Starts true and is refreshed from the current persona in onCreate, updateCardDetails, the
     * account response and onPersonaChanged. When it is false, a purchase tap opens the
     * switch-profile dialog instead of buying.
     */
    private boolean personalProfile = true;
    /**
     * Null until the first account response that has no active subscription, then rebuilt from the
     * server list on each such response. Keys are option ids kept in server order, and that order
     * gives the analytics index used by getOptionIndexForId.
     */
    private LinkedHashMap<Integer, SubscriptionPurchaseOption> purchaseOptions;
    /**
     * All three fragment fields are assigned once in onCreate after the connectivity check and are
     * reused for the life of the activity. If onCreate returns early while offline, they stay
     * null.
     */
    private ActiveSubscriptionFragment activeSubscriptionFragment;
    private SubscriptionListFragment subscriptionListFragment;
    private SubscriptionDetailsFragment detailsFragment;
    @Inject protected ConfirmPaymentUseCase confirmPaymentUseCase;
    @Inject protected PaymentProvider paymentProvider;
    private CustomLinkerBar rideCreditLinker;
    private CustomTextView toolbarTitle;
    private RideCounterRepository rideCounterRepository;
    /**
     * These views are looked up in onCreate before the connectivity check, so they are set even
     * when the screen opens without a connection.
     */
    private RelativeLayout cardForPurchaseLayout;
    private RelativeLayout progressLayout;
    private RelativeLayout screenContainer;
    private View bottomLayout;
    /**
     * While true, fetchRiderAccount does nothing. It is set by AccountResponseListener and cleared
     * by onNewIntent and by onActivityResult for request code 22.
     */
    private boolean accountFetched;
    private CustomTextView cardLastDigits;
    private CustomTextView termsButton;
    private ImageView cardTypeIcon;
    /**
     * Comes from the account or purchase response, and null means the rider has none. onClick uses
     * it to pick which terms link to open, and logAutoRenewUpdate reads its title.
     */
    private Subscription activeSubscription;
    /**
     * The post-purchase message dialog. While it is showing, handlePurchaseResponse returns at
     * once so that a second dialog is not stacked on it.
     */
    private NewMessageDialog dialog;
    /**
     * fromDeeplink and fromAnnouncement choose the analytics source value. fromAnnouncement takes
     * precedence, then fromDeeplink, then the side-menu value.
     */
    private boolean fromDeeplink;
    private boolean fromAnnouncement;
    private View secondDivider;

    /**
     * Assigned in onCreate. Its cached GetAccountResponse, read through getData().getValue(), may
     * still be null before the first fetch.
     */
    private AccountManager accountDataManager;

    /**
     * Values reported under the analytics "source" key. Each constant carries the exact string
     * that is sent.
     */
    public enum SubscriptionSource {
        MENU_ACCOUNT("side_menu"),
        CAMPAIGN("campaign"),
        BOOK_WITH_DEBIT("book_with_debit"),
        ;

        private String eventValue;

        SubscriptionSource(String eventValue) {
            this.eventValue = eventValue;
        }

        /**
         * Static form of getEventValue; both return the same string.
         */
        static String getSourceValue(SubscriptionSource source) {
            return source.eventValue;
        }

        public String getEventValue() {
            return eventValue;
        }
    }

    /**
     * Targets for showFragment, each mapped to one of the three fragment fields.
     */
    public enum SubscriptionFragment {
        SUBSCRIPTION_LIST,
        SUBSCRIPTION_DETAILS,
        ACTIVE_SUBSCRIPTION
    }
    /**
     * Loading changes reported by the base class are ignored here; this screen drives
     * progressLayout itself.
     */
    @Override
    protected void onLoadingChanged(boolean uploading) {

    }

    /**
     * Refreshes personalProfile from the new persona type and marks the details fragment as
     * persona-switched. It depends on detailsFragment having been created in onCreate.
     */
    @Override
    public void onPersonaChanged(PersonaType personaType) {
        personalProfile = personaType.equals(PersonaType.PERSONAL);
        detailsFragment.setPersonaSwitched(true);
    }

    /**
     * True only once the fragments exist and the container is not showing
     * ActiveSubscriptionFragment. For example, with the list showing it returns true, with the
     * active subscription showing it returns false, and after the offline early return in onCreate
     * it returns false.
     */
    @Override
    protected boolean shouldShowPaymentSection() {
        return (activeSubscriptionFragment != null && !(getSupportFragmentManager()
                .findFragmentById(R.id.flFragmentContainer) instanceof ActiveSubscriptionFragment));
    }

    /**
     * Refreshes the active subscription fragment's view before the base class redraws the payment
     * section. This expects onCreate to have created the fragments.
     */
    @Override
    public void updatePaymentSection() {
        activeSubscriptionFragment.updateView();
        super.updatePaymentSection();
    }

    @Override
    public void onAutoRenewClicked() {
        onAutoRenewToggled();
    }

    /**
     * fromPurchase is false for a tap in the list, which logs a list-click event. The
     * pending-option path in AccountResponseListener passes true with a null index, so no click is
     * logged. The details fragment is put in a loading state and shown before the request is sent.
     * The response fills it with analytics params, while an error returns to the list.
     */
    @Override
    public void onPurchaseOptionSelected(SubscriptionPurchaseOption option, Integer optionIndex, boolean fromPurchase) {
        if (!fromPurchase) {
            AnalyticsLogger.logCustomProperty("viapass_list_click",
                MParticle.EventType.Other, buildAnalyticsParams(optionIndex, option));
        }
        detailsFragment.showLoading();
        showFragment(SubscriptionFragment.SUBSCRIPTION_DETAILS);
        new SubscriptionDetailsRequest(
            new SubscriptionDetailsBody(getRequestAuth(), getCityId(), getClientDetails(), String.valueOf(option.getId()))
            , response -> onSubscriptionDetailsLoaded(optionIndex, option, response), this::onSubscriptionDetailsError).send();
    }

    /**
     * A null id or a purchase already under way only logs a warning. A non-personal profile gets a
     * dialog offering a profile switch and no purchase starts. Otherwise the chosen option's
     * confirmation text is shown: Confirm leads to onPurchaseConfirmed and Cancel clears the
     * in-progress flag.
     */
    @Override
    public void onPurchaseClicked(Integer optionId) {
        if (optionId != null && !purchaseInProgress) {
            if (!personalProfile) {
                DialogUtils.showConfirmation(this,
                    getString(R.string.viapass_purchase_while_business_message),
                    getString(R.string.viapass_purchase_while_business_switch_profile_btn),
                    this::onSwitchProfileClicked,
                    getString(R.string.viapass_purchase_while_business_dismiss_btn),
                    null, true);
            } else {
                // The flag is set before the dialog appears, so taps made while it is open are
                // dropped by the check above.
                purchaseInProgress = true;
                // The lookup is by option id in the map filled from the account response, so that
                // response must have arrived first.
                SubscriptionPurchaseOption option = purchaseOptions.get(optionId);
                DialogInterface.OnClickListener onClickListener = (dialog1, which) -> {
                    onPurchaseConfirmed(option, dialog1, which);
                };
                DialogUtils.showConfirmation(this,
                    option.getOptionConfirmation(),
                    getString(R.string.confirm),
                    onClickListener,
                    getString(R.string.cancel),
                    this::onPurchaseCancelled,
                    false);
            }

        } else {
            logger.warning(String
                .format("Purchase was clicked bit ignored. subscriptionId = %1$s,"
                        + " mIsABuyViaPassButtonAlreadyClicked = %2$s, mIsPurchaseEnabled = %3$s",
                    optionId, purchaseInProgress, personalProfile));
        }
    }

    /**
     * Hands activeSubscription to its fragment and hides the ride-credit linker, divider, payment
     * section and terms button, so the bottom area keeps only the active-subscription layout on
     * the payment background color. activeSubscription must be non-null here because getTermsStr
     * is read from it.
     */
    private void showActiveSubscription(boolean isAutoRenewEnabled){
        activeSubscriptionFragment.setSubscription(activeSubscription);
        activeSubscriptionFragment.refresh();
        rideCreditLinker.setVisibility(View.GONE);
        secondDivider.setVisibility(View.GONE);
        paymentSection.setVisibility(View.GONE);
        termsButton.setText(activeSubscription.getTermsStr());
        bottomLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.payment_bg_color));
        activeSubscriptionFragment.setAutoRenew(isAutoRenewEnabled);
        termsButton.setVisibility(View.GONE);
        logger.debug("VIAPASS_DEBUG, autorenew = " + isAutoRenewEnabled);
    }

    @Override
    protected int getNavigationIcon() {
        return R.drawable.ic_back_arrow;
    }

    @Override
    public int getLayoutId() {
        return R.layout.viapass_activity;
    }

    /**
     * Once the API client connects, onApiConnected runs through runWithApiClient, and that
     * triggers the account fetch.
     */
    @Override
    public void onApiClientConnected(@Nullable Bundle bundle) {
        super.onApiClientConnected(bundle);
        logger.debug("onConnected()");
        runWithApiClient(this::onApiConnected,
            new RequestFailureInvestigation(getClass(), "onApiClientConnected"));
    }

    @Override
    public int getToolbarId() {
        return R.id.toolbar;
    }

    /**
     * This key looks up a server-provided toolbar title. getTermsTitle reuses it to build the
     * terms button label.
     */
    @Override
    protected String getToolbarTitleKey() {
        return "via.rider.repository.VIAPASS_TOOLBAR_TITLE";
    }

    /**
     * If the failure has a resolution, it is started with request code 9000, and a send failure is
     * only logged. In every case onApiConnectionFailed still fetches the account, so the screen
     * loads even without the API client.
     */
    @Override
    public void onApiClientConnectionFailed(@NonNull ConnectionResult connectionResult) {
        super.onApiClientConnectionFailed(connectionResult);
        logger.debug("onConnectionFailed()");
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, 9000);
            } catch (IntentSender.SendIntentException e) {
                logger.error("connection failed: " + e);
            }
        } else {
            logger.debug("onConnectionFailed() with error: " + connectionResult.getErrorCode());
        }
        runWithApiClient(this::onApiConnectionFailed, new RequestFailureInvestigation(getClass(),
            "onApiClientConnectionFailed"));
    }

    /**
     * Request code 22 clears accountFetched. Nothing is fetched here; the next onApiConnected or
     * onApiConnectionFailed call loads the account again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 22:
                // allow the account to be fetched again
                accountFetched = false;
                break;
            default:
                break;
        }
    }

    /**
     * Only the terms button is handled. It opens the active subscription's own terms link and
     * title when there is one, and otherwise the configured subscription terms link titled by
     * getTermsTitle.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnTermsOfService:
                AnalyticsLogger
                    .logCustomEvent("viapass_list_terms_link_click");
                if (activeSubscription != null) {
                    openLegalAgreement(activeSubscription.getTermsLink(),
                        activeSubscription.getTermsStr());
                } else {
                    openLegalAgreement(configRepository.getSubscriptionTermsOfUseLink(),
                        getTermsTitle());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onTermsLinkClicked(String termsLink, String toolbarTitle) {
        openLegalAgreement(termsLink, toolbarTitle);
    }

    /**
     * The order of steps matters: intent flags and the toolbar title are set first, then views are
     * bound and wired. If there is no connection, a dialog that finishes the activity is shown and
     * the method returns before the fragments exist. Otherwise progress is shown, the persona is
     * read, the fragments are created and the back-stack listener is registered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountDataManager = AccountManager.get();
        // True only when the announcement extra is present and true and the rider profile's
        // payment method is NRCC. Any other case counts as not from an announcement.
        fromAnnouncement =
            getIntent().hasExtra("via.rider.activities.RideCreditActivity.EXTRA_OPEN_FROM_ANNOUNCEMENT") &&
                getIntent().getBooleanExtra("via.rider.activities.RideCreditActivity.EXTRA_OPEN_FROM_ANNOUNCEMENT", false)
                && PaymentMethodType.NRCC.equals(
                ProfileUtils.getRiderProfile().getPaymentMethod());
        readIntentExtras();
        rideCounterRepository = new RideCounterRepository(this);
        setupToolbarTitle();

        progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
        screenContainer = (RelativeLayout) findViewById(R.id.viapass_screen_container);
        bottomLayout = findViewById(R.id.llBottom);
        cardTypeIcon = (ImageView) findViewById(R.id.ivCardType);
        cardLastDigits = (CustomTextView) findViewById(R.id.tvCardLastDigits);
        secondDivider = findViewById(R.id.secondDivider);
        cardForPurchaseLayout = (RelativeLayout) findViewById(R.id.rlCardForPurchase);
        cardForPurchaseLayout
            .setOnClickListener(this::onCardClick);
        termsButton = (CustomTextView) findViewById(R.id.btnTermsOfService);
        termsButton.setOnClickListener(this);
        termsButton.setText(getTermsTitle());
        termsButton.setVisibility(View.VISIBLE);
        rideCreditLinker = (CustomLinkerBar) findViewById(R.id.open_ride_credit);
        GetAccountResponse response = accountDataManager.getData().getValue();

        // For example, with the flag on and no cached account yet, the linker gets its click
        // handler. With the flag on and a cached account that has zero credit options, it is
        // hidden. With the flag off, it is always hidden.
        if (FeatureFlags.RIDE_CREDIT.isEnabled() && (response == null
            || response.getCreditPurchaseOptions().size() != 0)) {
            rideCreditLinker.setOnClickListener(this::onRideCreditClick);
        } else {
            rideCreditLinker.setVisibility(View.GONE);
        }

        // Returning here leaves the fragments null and progress hidden. The no-connection dialog's
        // button calls onNoConnectionExit, which finishes.
        if (!ConnectivityUtils.isConnected(this)) {
            DialogUtils.showNoConnection(this, this::onNoConnectionExit);
            return;
        } else {
            progressLayout.setVisibility(View.VISIBLE);
        }

        PersonaInfo profile = ProfileUtils.getCurrentPersona();
        if (profile != null) {
            personalProfile =
                profile.getPersonaType().equals(PersonaType.PERSONAL);
        }
        activeSubscriptionFragment = new ActiveSubscriptionFragment();
        subscriptionListFragment = new SubscriptionListFragment();
        detailsFragment = new SubscriptionDetailsFragment();
        // Keeps the bottom layout hidden whenever the back stack leaves the details fragment on
        // screen.
        getSupportFragmentManager().addOnBackStackChangedListener(this::onBackStackChanged);
    }

    /**
     * The stored intent is replaced so that readIntentExtras and later readPendingSubscriptionId
     * see the new extras. Clearing accountFetched lets the next API client callback load the
     * account again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readIntentExtras();
        accountFetched = false;
    }

    /**
     * The toolbar home arrow behaves like the back button, which also pops the details fragment
     * off the back stack.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Hides progress and clears purchaseInProgress, so a purchase can be started again after the
     * screen returns.
     */
    @Override
    protected void onStop() {
        super.onStop();
        progressLayout.setVisibility(View.GONE);
        purchaseInProgress = false;
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, ViaPassActivity.class);
    }

    /**
     * Uses the plain terms string by default. When the server supplies a non-empty title for
     * getToolbarTitleKey, that title is formatted into the from-server string instead.
     */
    public String getTermsTitle() {
        String viaPassTermsOfService =
            getResources().getString(R.string.viapass_terms_of_service);
        String toolbarTitleFromServer =
            configRepository.getToolbarTitle(getToolbarTitleKey());
        if (!TextUtils.isEmpty(toolbarTitleFromServer)) {
            viaPassTermsOfService = String
                .format(getResources()
                        .getString(R.string.viapass_terms_of_service_from_server),
                    toolbarTitleFromServer);
        }
        return viaPassTermsOfService;
    }

    @Override
    protected boolean shouldShowOptionsMenu() {
        return false;
    }

    /**
     * The list maps to ViaPassList and the details fragment to ViaPass. The active subscription
     * fragment or an empty container maps to NotAvailable.
     */
    @Override
    protected AccessFromScreenEnum getAccessFromScreen() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer);
        AccessFromScreenEnum accessFromScreen = AccessFromScreenEnum.NotAvailable;
        if (fragment instanceof SubscriptionListFragment) {
            accessFromScreen = AccessFromScreenEnum.ViaPassList;
        } else if (fragment instanceof SubscriptionDetailsFragment) {
            accessFromScreen = AccessFromScreenEnum.ViaPass;
        }
        return accessFromScreen;
    }

    private static String getCardIconUrl(PaymentMethodDetails paymentMethodDetails) {
        return paymentMethodDetails.getSmallIconUrl();
    }

    /**
     * Returns early when the account or its payment method details are null. The last four digits
     * are shown only when viewable card details exist. personalProfile is refreshed before loading
     * the icon because getPaymentIconRes takes it as an argument, and the URL lookup is wrapped in
     * resolveOrNull.
     */
    private void updateCardDetails(RiderAccount account) {
        if (account == null) {
            return;
        }
        PaymentMethodDetails paymentMethodDetails = ProfileUtils.getPaymentMethodDetails(account);
        if (paymentMethodDetails == null) {
            return;
        }
        if (paymentMethodDetails.getViewableCardDetails() != null) {
            cardLastDigits
                .setText(paymentMethodDetails.getViewableCardDetails().getLastFourDigits());
        }
        PersonaInfo profile = ProfileUtils.getCurrentPersona();
        if (profile != null) {
            personalProfile =
                profile.getPersonaType().equals(PersonaType.PERSONAL);
        }
        ImageLoader.loadImage(ObjectUtils.resolveOrNull(() -> getCardIconUrl(paymentMethodDetails)),
            ProfileUtils.getPaymentIconRes(paymentMethodDetails, personalProfile, false),
            cardTypeIcon);
    }

    /**
     * Builds a new mutable map on each call, which logPurchaseResult then adds a status to. Source
     * follows fromAnnouncement, then fromDeeplink, then the menu value. For example, a deeplink
     * open without an announcement reports "campaign". Option fields are added only when an option
     * is passed, and the index only when one is given.
     */
    private Map<String, String> buildAnalyticsParams(@Nullable Integer optionIndex,
        @Nullable SubscriptionPurchaseOption option) {
        Map<String, String> analyticsPropMap = new HashMap<>();
        String subEventSource =
            fromAnnouncement ? SubscriptionSource
                .getSourceValue(SubscriptionSource.BOOK_WITH_DEBIT)
                : (fromDeeplink ? SubscriptionSource.CAMPAIGN.getEventValue() :
                    SubscriptionSource.MENU_ACCOUNT.getEventValue());
        analyticsPropMap.put(ANALYTICS_FIELD_SOURCE, subEventSource);
        if (!TextUtils.isEmpty(campaignId)) {
            analyticsPropMap.put(ANALYTICS_FIELD_CAMPAIGN_ID, campaignId);
        }
        if (optionIndex != null) {
            // The index is reported 1-based: position 2 is sent as "3", and getOptionIndexForId's
            // -1 becomes "0".
            analyticsPropMap.put(ANALYTICS_FIELD_OPTION_INDEX, String.valueOf(optionIndex + 1));
        }
        if (option != null) {
            analyticsPropMap.put(ANALYTICS_FIELD_OPTION_EXPLANATION,
                String.valueOf(option.getOptionExplanation()));
            analyticsPropMap
                .put(ANALYTICS_FIELD_OPTION_ID, String.valueOf(option.getId()));
            analyticsPropMap
                .put(ANALYTICS_FIELD_SUBSCRIPTION_TYPE, option.getType());
            analyticsPropMap
                .put(ANALYTICS_FIELD_TERM_DAYS, String.valueOf(option.getTermDays()));
            analyticsPropMap
                .put(ANALYTICS_FIELD_DISPLAY_COST,
                    String.valueOf(option.getAmountToPayInCents()));
        }
        // Any persona type other than PERSONAL is reported as "Business", and no current persona
        // is reported as N/A.
        analyticsPropMap.put(ANALYTICS_FIELD_PROFILE_TYPE,
            ProfileUtils
                .getCurrentPersona() != null ? (ProfileUtils.getCurrentPersona().getPersonaType() == PersonaType.PERSONAL ?
                "Personal" : "Business") : NO_PROFILE_TYPE);
        return analyticsPropMap;
    }

    /**
     * Reads the toggle's current checked state as the requested value. Offline, it shows the
     * no-connection dialog and flips the toggle back. Online, it logs both analytics events, shows
     * progress and sends AutoRenewRequest. The error listener remembers the requested value so it
     * can revert the toggle.
     */
    private void onAutoRenewToggled() {
        boolean isAutoRenewEnabled =
            activeSubscriptionFragment != null && activeSubscriptionFragment.isAutoRenewChecked();

        if (!ConnectivityUtils.isConnected(this)) {
            DialogUtils.showNoConnection(this, null);
            if (activeSubscriptionFragment != null) {
                activeSubscriptionFragment.setAutoRenew(!isAutoRenewEnabled);
            }
            return;
        }

        AnalyticsLogger
            .logCustomProperty(
                isAutoRenewEnabled ? "enable_via_pass_auto_renew" :
                    "disable_via_pass_auto_renew",
                MParticle.EventType.Other,
                new HashMap<String, String>() {
                    {
                        // Reports the active ride's id when there is an active ride with an id
                        // present; otherwise it reports the string "null".
                        put("ride_id",
                            String
                                .valueOf(hasActiveRide() && rideRepository.getRideId().isPresent() ?
                                    rideRepository.getRideId().orElse(null) : "null"));
                    }
                });

        // logAutoRenewUpdate reads activeSubscription's title, so this path expects an active
        // subscription to be loaded.
        logAutoRenewUpdate(isAutoRenewEnabled);
        progressLayout.setVisibility(View.VISIBLE);
        logger.debug("VIAPASS_DEBUG, send request for autorenew");
        new AutoRenewRequest(getRequestAuth(), isAutoRenewEnabled, getCityId()
            , getClientDetails(),
            this::onAutoRenewResponse,
            new AutoRenewErrorListener(isAutoRenewEnabled)).send();
    }

    /**
     * A missing deeplink extra counts as false, and a missing campaign extra leaves campaignId
     * null.
     */
    private void readIntentExtras() {
        Intent activityIntent = getIntent();
        fromDeeplink = activityIntent
            .getBooleanExtra("via.rider.activities.RideCreditActivity.EXTRA_IS_FROM_DEEPLINK", false);
        campaignId = activityIntent.getStringExtra("~campaign");
    }

    /**
     * Returns the position of optionId in the map's insertion order, or -1 when it is absent. For
     * example, with keys [12, 7, 30], id 7 gives 1, which buildAnalyticsParams reports as "2".
     */
    private Integer getOptionIndexForId(Integer optionId) {
        int index = 0;
        for (Integer key : purchaseOptions.keySet()) {
            if (key.equals(optionId)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Conflict events always report the campaign source, whatever the real entry point was, along
     * with the option id and error type given.
     */
    private void logConflictMessage(String optionId, String error) {
        Map<String, String> analyticsPropMap = new HashMap<>();
        analyticsPropMap.put(ANALYTICS_FIELD_SOURCE, SubscriptionSource.CAMPAIGN.getEventValue());
        if (!TextUtils.isEmpty(campaignId)) {
            analyticsPropMap.put(ANALYTICS_FIELD_CAMPAIGN_ID, campaignId);
        }
        analyticsPropMap.put(ANALYTICS_FIELD_OPTION_ID, optionId);
        analyticsPropMap.put(ANALYTICS_FIELD_OPTION_ERROR_TYPE, error);
        AnalyticsLogger
            .logCustomProperty("viapass_conflict_message", MParticle.EventType.Other,
                analyticsPropMap);
    }

    /**
     * Does nothing while the activity is not active. The list and the active subscription clear
     * the whole back stack, while details is pushed onto it, so back returns from details to the
     * list. The transaction is committed with commitAllowingStateLoss, so a call after the state
     * has been saved does not throw.
     */
    private void showFragment(SubscriptionFragment fragment) {
        Fragment targetFragment;
        if (!isActive) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager()
            .beginTransaction();
        Fragment prevFragment = getSupportFragmentManager()
            .findFragmentById(R.id.flFragmentContainer);
        switch (fragment) {
            case SUBSCRIPTION_LIST:
                targetFragment = subscriptionListFragment;
                getSupportFragmentManager().popBackStack(
                    null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
            case SUBSCRIPTION_DETAILS:
                targetFragment = detailsFragment;
                transaction.addToBackStack(null);
                break;
            case ACTIVE_SUBSCRIPTION:
                targetFragment = activeSubscriptionFragment;
                getSupportFragmentManager().popBackStack(
                    null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
            default:
                targetFragment = subscriptionListFragment;
                getSupportFragmentManager().popBackStack(
                    null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
        }
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // the container already shows a fragment of this kind
        Class prevFragmentClass = prevFragment != null ? prevFragment.getClass() : null;
        // The replace runs only when the current fragment is of a different class, so asking again
        // for the fragment already shown leaves it in place.
        if (!targetFragment.getClass().equals(prevFragmentClass)) {
            transaction
                .replace(R.id.flFragmentContainer, targetFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Kotlin callback for a created nonce. Progress goes through runOnUiThread, which works
     * whether or not the callback arrives on the main thread. The purchase request is then sent
     * with the nonce.
     */
    private Unit onNonceCreated(SubscriptionPurchaseOption option, PaymentNonce nonce) {
        runOnUiThread(this::showProgress);
        submitPurchase(option, nonce);
        return Unit.INSTANCE;
    }

    /**
     * A NonceCreationException that carries a cancel request code counts as a cancellation and
     * shows no dialog. A TechnicalIssueException shows the server error, and any other non-null
     * error shows the generic error. Either way, progress is hidden and purchaseInProgress is
     * cleared.
     */
    private Unit onNonceError(Throwable error) {
        logger.error("Unable to generate nonce");
        boolean isNonceCancelled =
            error != null && error instanceof NonceCreationException
                && ((NonceCreationException) error).getCancelRequestCode() != null;
        if (error != null && !isNonceCancelled) {
            if (error instanceof TechnicalIssueException) {
                runOnUiThread(this::showServerError);
            } else {
                runOnUiThread(this::showGenericError);
            }
        }
        runOnUiThread(this::hideProgress);
        purchaseInProgress = false;
        return Unit.INSTANCE;
    }

    /**
     * Passes a successful account fetch on to AccountResponseListener.
     */
    private Unit onAccountLoaded(ApiResponse<GetAccountResponse> result) {
        new AccountResponseListener().onResponse(result.getResponse());
        return Unit.INSTANCE;
    }

    /**
     * Only APIError failures reach AccountErrorListener; other exception types are dropped here.
     */
    private Unit onAccountLoadError(ApiFailure apiFailure) {
        if (apiFailure.getException() instanceof APIError) {
            new AccountErrorListener().onErrorResponse((APIError) apiFailure.getException());
        }
        return Unit.INSTANCE;
    }

    /**
     * Returns null for a null id, a null or empty list, or no match. Options whose id is null are
     * skipped.
     */
    @Nullable
    private SubscriptionPurchaseOption findOptionInList(@Nullable Integer optionId,
        @Nullable
            List<SubscriptionPurchaseOption> options) {
        if (optionId == null || options == null || options.isEmpty()) {
            return null;
        }
        for (SubscriptionPurchaseOption option : options) {
            if (option.getId() != null && option.getId().equals(optionId)) {
                return option;
            }
        }
        return null;
    }

    /**
     * The extra is removed once it is read, so a later account response does not act on the same
     * pending id again. For example, "15" gives 15, while "abc" gives null and the extra is still
     * removed.
     */
    @Nullable
    private Integer readPendingSubscriptionId() {
        Integer pendingSubscriptionId = null;
        if (getIntent().hasExtra("purchase_subscription_id")) {
            String stringId =
                getIntent().getStringExtra("purchase_subscription_id");
            if (!TextUtils.isEmpty(stringId)) {
                try {
                    pendingSubscriptionId = Integer.valueOf(stringId);
                } catch (Exception e) {
                    // not a number: no pending subscription
                }
            }
            getIntent().removeExtra("purchase_subscription_id");
        }
        return pendingSubscriptionId;
    }

    /**
     * Skipped when accountFetched is true. Otherwise it shows progress and asks the account
     * manager for a fresh account, whose result goes to onAccountLoaded or onAccountLoadError.
     */
    private void fetchRiderAccount(RequestFailureInvestigation investigation) {
        if (accountFetched) {
            return;
        }
        progressLayout.setVisibility(View.VISIBLE);
        accountDataManager.fetchAccount(true, null ,
            null, null,
            investigation, this::onAccountLoaded, this::onAccountLoadError);
    }

    /**
     * Shows the no-connection dialog and returns false when offline.
     */
    private boolean checkConnectivity() {
        boolean result = true;
        if (!ConnectivityUtils.isConnected(this)) {
            DialogUtils.showNoConnection(this, null);
            result = false;
        }
        return result;
    }

    /**
     * Runs when the server message after an auto-renew change is dismissed, and returns the
     * updated balance to the caller.
     */
    private void onAutoRenewAcknowledged(SetAutoRenewResponse response, DialogInterface dialogInterface, int which) {
        returnBalanceResult(response.getRiderAccount().getAccountBalance());
    }

    /**
     * With a message, the balance is returned only after the rider dismisses it, which reads the
     * response's account. Without a message, a non-null account returns the balance at once.
     */
    private void onAutoRenewResponse(SetAutoRenewResponse response) {
        progressLayout.setVisibility(View.GONE);
        if (response.getMessage() != null) {
            DialogUtils.showMessage(this, response.getMessage(), ((dialog, which) -> { onAutoRenewAcknowledged(response, dialog, which); }));
        } else if (response.getRiderAccount() != null) {
            returnBalanceResult(response.getRiderAccount().getAccountBalance());
        }
    }

    /**
     * Both API client outcomes fetch the account, differing only in the investigation label, and
     * the boolean argument is unused.
     */
    private void onApiConnected(boolean connected) {
        fetchRiderAccount(new RequestFailureInvestigation(getClass(), "onApiClientConnected"));
    }

    private void onApiConnectionFailed(boolean error) {
        fetchRiderAccount(new RequestFailureInvestigation(getClass(),
            "onApiClientConnectionFailed"));
    }

    private void onCardClick(View view) {
        launchActivity(EditCreditCardActivity.createIntent(this));
    }

    /**
     * Opens the ride credit screen with the open transition applied after launch.
     */
    private void onRideCreditClick(View view) {
        launchActivity(RideCreditActivity.createIntent(this));
        applyOpenTransition();
    }

    /**
     * Closes the screen from the no-connection dialog shown in onCreate.
     */
    private void onNoConnectionExit(DialogInterface dialogInterface, int which) {
        finish();
    }

    /**
     * The bottom layout is hidden while the details fragment is on screen and shown for any other
     * fragment or an empty container.
     */
    private void onBackStackChanged() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer);
        if (f instanceof SubscriptionDetailsFragment) {
            DeviceUtils.hideView(bottomLayout);
        } else {
            DeviceUtils.showView(bottomLayout);
        }
    }

    /**
     * Logs the subscription title and "enable" or "disable" as a transaction event.
     * activeSubscription must be non-null here.
     */
    private void logAutoRenewUpdate(boolean isAutoRenewEnabled) {
        HashMap<String, String> analyticsPropMap = new HashMap<String, String>() {
            {
                put(ANALYTICS_FIELD_OPTION_EXPLANATION,
                    String.valueOf(activeSubscription.getTitle()));
                put("status".toLowerCase(Locale.US), isAutoRenewEnabled ? "enable" :
                    "disable");
            }
        };
        AnalyticsLogger
            .logCustomProperty("viapass_auto_renew_update", MParticle.EventType.Transaction,
                analyticsPropMap);
    }

    /**
     * Does nothing for a null option. Otherwise it logs two events. The first carries term days, a
     * Success or Failure status, the pre-tax cost in cents, whether tax is included, the city, the
     * type and the source. The second uses the buildAnalyticsParams map with a lowercase "success"
     * or "fail" status added.
     */
    private void logPurchaseResult(SubscriptionPurchaseOption purchasedOption, boolean success,
        Integer optionIndex) {
        if (purchasedOption != null) {
            HashMap<String, String> analyticsPropMap = new HashMap<>();
            analyticsPropMap
                .put(ANALYTICS_FIELD_TERM_DAYS, String.valueOf(purchasedOption.getTermDays()));
            analyticsPropMap.put("status", success ? "Success" : "Failure");
            analyticsPropMap.put("cost_pre_tax",
                String.valueOf(purchasedOption.getAmountToPayInCents()));
            analyticsPropMap
                .put("tax_included", purchasedOption.getIncludesTax() ? "Yes" : "No");
            analyticsPropMap.put(ANALYTICS_FIELD_CITY_ID, String.valueOf(getCityId()));
            analyticsPropMap.put(ANALYTICS_FIELD_SUBSCRIPTION_TYPE, purchasedOption.getType());
            String subEventSource =
                fromAnnouncement ? SubscriptionSource
                    .getSourceValue(SubscriptionSource.BOOK_WITH_DEBIT)
                    : (fromDeeplink ? SubscriptionSource.CAMPAIGN.getEventValue() :
                        SubscriptionSource.MENU_ACCOUNT.getEventValue());
            analyticsPropMap.put(ANALYTICS_FIELD_SOURCE, subEventSource);
            AnalyticsLogger
                .logCustomProperty("Viapass_purchase", MParticle.EventType.Transaction,
                    analyticsPropMap);

            Map<String, String> analyticsPurchaseResultPropMap = buildAnalyticsParams(optionIndex,
                purchasedOption);
            analyticsPurchaseResultPropMap.put("status".toLowerCase(), success ? "Success"
                .toLowerCase() : "Fail".toLowerCase());
            AnalyticsLogger.
                logCustomProperty("viapass_purchase_result", MParticle.EventType.Transaction,
                    analyticsPurchaseResultPropMap);
        }

    }

    /**
     * Builds a feedback email intent from the stored credentials. If no app can handle it, a long
     * toast is shown instead of a crash.
     */
    private void sendFeedback() {
        logger.debug("Send Feedback");

        Intent intent = EmailIntentUtils
            .createFeedbackIntent(credentialsRepository.getCredentials(), null,
                getFeedbackInfo());

        try {
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(this, getString(R.string.couldnt_start_email_app),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the cached account, and sets the toolbar title to the active subscription's title only
     * when there is one and it is non-empty. The local activeSubscription here does not assign the
     * field.
     */
    private void setupToolbarTitle() {
        if (toolbarView != null) {
            toolbarTitle = toolbarView.findViewById(R.id.toolbar_title);
            GetAccountResponse getAccountResponse = accountDataManager.getData().getValue();
            if (getAccountResponse != null) {
                Subscription activeSubscription =
                    getAccountResponse.getRiderAccount().getActiveSubscription();
                if (activeSubscription != null) {
                    String title = activeSubscription.getTitle();
                    if (!TextUtils.isEmpty(title)) {
                        toolbarTitle.setText(title);
                    }
                }
            }
        }
    }

    /**
     * Sets RESULT_OK with the balance string. Each call replaces the previous result, so the
     * caller receives the last balance set before the activity finishes.
     */
    private void returnBalanceResult(AccountBalance accountBalance){
        Intent intent = new Intent();
        intent.putExtra("via.rider.activities.RideCreditActivity.EXTRA_RIDE_CREDIT_BALANCE", accountBalance.getBalanceAsString());
        setResult(RESULT_OK, intent);
    }

    /**
     * Sends the purchase for the option's id with the nonce. Both listeners keep the option for
     * analytics and the index lookup.
     */
    private void submitPurchase(@NonNull SubscriptionPurchaseOption purchasedOption,
        @Nullable PaymentNonce nonce) {
        new PurchaseRequest(getRequestAuth(), getCityId(), purchasedOption.getId(),
            Boolean.TRUE, getClientDetails(), nonce, new
            PurchaseResponseListener(purchasedOption), new PurchaseErrorListener(purchasedOption))
            .send();
    }

    /**
     * Fills the details fragment with the loaded details and the analytics params for that option
     * and index.
     */
    private void onSubscriptionDetailsLoaded(Integer optionIndex, SubscriptionPurchaseOption option, GetExtendedSubscriptionDetailsResponse response){
        detailsFragment.setDetails(response, buildAnalyticsParams(optionIndex, option));
    }

    /**
     * A details error returns to the list, which also clears the back stack, then shows the
     * frontend error.
     */
    private void onSubscriptionDetailsError(APIError error){
        showFragment(SubscriptionFragment.SUBSCRIPTION_LIST);
        DialogUtils.showError(this, error.getFrontendError());
    }

    private void showGenericError() {
        DialogUtils.showError(this, getString(R.string.gpay_regular_error));
    }

    private void showServerError() {
        DialogUtils.showError(this, getString(via.rider.infra.R.string.error_server));
    }

    private void showProgress() {
        progressLayout.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Closes the post-purchase dialog if it is still showing, then returns the purchase response's
     * balance.
     */
    private void onPurchaseDialogDismissed(MakePurchaseResponse response) {
        if(dialog != null && dialog.isShowing()) {
            dialog.dismissDialog();
        }
        returnBalanceResult(response.getAccount().getAccountBalance());
    }

    /**
     * Returns early while a message dialog is showing or the activity is finishing. With an
     * account in the response, it shows the active subscription fragment and sets its toggle and
     * subscription. A message dialog is built only when the message's header, title and subtitle
     * are all non-empty; otherwise the dialog field is set to null.
     */
    private void handlePurchaseResponse(MakePurchaseResponse result) {
        if (dialog != null && dialog.isShowing() || isFinishing()) {
            return;
        }
        if (result.getAccount() != null) {
            showFragment(SubscriptionFragment.ACTIVE_SUBSCRIPTION);
            // A null auto-renew flag counts as off.
            boolean isAutoRenewEnabled = Boolean.TRUE.equals(result.getAccount().isAutoRenewSubscription());
            paymentSection.setVisibility(View.GONE);
            activeSubscriptionFragment.setAutoRenew(isAutoRenewEnabled);
            activeSubscriptionFragment.setSubscription(result.getAccount().getActiveSubscription());
            if (result.getNewMessage() != null &&
                !TextUtils.isEmpty(result.getNewMessage().getHeader()) &&
                !TextUtils.isEmpty(result.getNewMessage().getTitle()) &&
                !TextUtils.isEmpty(result.getNewMessage().getSubtitle())) {
                dialog = new NewMessageDialog(this, result.getNewMessage(), () -> onPurchaseDialogDismissed(result));
            } else {
                dialog = null;
            }
        }
        // The dialog cannot be dismissed by back or an outside tap, so the rider must use its own
        // action, which runs onPurchaseDialogDismissed.
        if(dialog != null) {
            dialog.setCancelable(false);
            if(!isFinishing()) {
                dialog.show();
            }
        }
    }

    /**
     * Opens the terms web view only when online; offline, checkConnectivity has already shown the
     * no-connection dialog.
     */
    private void openLegalAgreement(String termsLink, String toolbarTitle) {
        if (!checkConnectivity()){
            return;
        }
        launchActivity(LegalAgreementsWebViewActivity.createIntent(this,
            toolbarTitle,
            termsLink));
    }

    /**
     * Offline, the in-progress flag is cleared so the rider can try again. Online, a payment
     * request is built from the option's amount in cents and currency and passed to the payment
     * use case with the PURCHASE_CREDIT action and the option id. A nonce leads to onNonceCreated,
     * and a failure leads to onNonceError.
     */
    private void onPurchaseConfirmed(SubscriptionPurchaseOption option, DialogInterface d, int w){
        if (!ConnectivityUtils.isConnected(this)) {
            DialogUtils.showNoConnection(this, null);
            purchaseInProgress = false;
        } else {
            progressLayout.setVisibility(View.VISIBLE);
            PaymentRequest paymentRequest = new PaymentRequest(option.getAmountToPayInCents(),
                option.getCurrency(), false, true);
            confirmPaymentUseCase.confirmPayment(this, paymentProvider, paymentRequest, PaymentAction.PURCHASE_CREDIT, String.valueOf(option.getId()), Collections.emptyMap(), (nonce) -> onNonceCreated(option, nonce), this::onNonceError);

        }
    }

    /**
     * Cancelling the confirmation clears the flag set in onPurchaseClicked.
     */
    private void onPurchaseCancelled(DialogInterface d, int w){
        purchaseInProgress = false;
    }

    /**
     * Marks the details fragment as not persona-switched before opening the profile switcher.
     */
    private void onSwitchProfileClicked(DialogInterface d, int w){
        detailsFragment.setPersonaSwitched(false);
        openProfileSwitcher();
    }

    /**
     * Keeps the purchased option for analytics. On success it stores and shows the new
     * subscription, logs the result with the option's list index, refreshes card details, clears
     * the flag and progress, and lets handlePurchaseResponse show any message. It then stores the
     * new ride-credit balance and resets the balance-goes-to-zero flag. The response's account
     * must be non-null.
     */
    private class PurchaseResponseListener implements ResponseListener<MakePurchaseResponse> {
        private SubscriptionPurchaseOption option;

        private PurchaseResponseListener(SubscriptionPurchaseOption option) {
            this.option = option;
        }

        @Override
        public void onResponse(MakePurchaseResponse response) {
            activeSubscription = response.getAccount().getActiveSubscription();
            Boolean isAutoRenew = response.getAccount().isAutoRenewSubscription();

            showActiveSubscription(isAutoRenew != null && isAutoRenew);

            logPurchaseResult(option, true, getOptionIndexForId(option.getId()));
            updateCardDetails(response.getAccount());
            purchaseInProgress = false;
            progressLayout.setVisibility(View.GONE);

            handlePurchaseResponse(response);

            rideCounterRepository.setLastBalanceValue(
                response.getAccount().getAccountBalance().getBalanceRideCredit());
            rideCounterRepository.setBalanceGoesToZeroShown(false);
        }
    }

    /**
     * Keeps the auto-renew value that was requested, so that a failure can put the toggle back.
     */
    private class AutoRenewErrorListener implements ErrorListener {
        private final boolean autoRenewEnabled;

        private AutoRenewErrorListener(boolean autoRenewEnabled) {
            this.autoRenewEnabled = autoRenewEnabled;
        }

        /**
         * The error is rethrown so the catch clauses can dispatch by type. A PaymentError or
         * CreditCardInvalid shows its announcement, or otherwise an error dialog that leaves the
         * toggle alone. Any other APIError shows a dialog whose button reverts the toggle.
         */
        @Override
        public void onErrorResponse(APIError apiError) {
            progressLayout.setVisibility(View.GONE);
            try {
                throw apiError;
            } catch (PaymentError | CreditCardInvalid paymentError) {
                if (paymentError.getAnnouncement() != null) {
                    showAnnouncement(paymentError.getAnnouncement());
                } else {
                    showErrorDialog(apiError, null);
                }
            } catch (APIError e) {
                showErrorDialog(apiError, new RevertAutoRenewListener());
            }
        }

        /**
         * Sets the toggle to the opposite of the requested value, undoing the rider's change in
         * the UI.
         */
        private class RevertAutoRenewListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (activeSubscriptionFragment != null) {
                    activeSubscriptionFragment.setAutoRenew(!autoRenewEnabled);
                }
            }
        }
    }

    /**
     * A TException shows an error dialog that finishes the screen when tapped. Any other APIError
     * shows a dialog and keeps the screen open.
     */
    private class AccountErrorListener implements ErrorListener {
        @Override
        public void onErrorResponse(APIError apiError) {
            progressLayout.setVisibility(View.GONE);
            try {
                throw apiError;
            } catch (TException e) {
                showErrorDialog(apiError, this::finishAfterDismiss);
            } catch (APIError e) {
                showErrorDialog(apiError, null);
            }
        }

        private void finishAfterDismiss(DialogInterface d, int w){
            finish();
        }
    }

    /**
     * Logs the failed purchase, clears the flag and hides progress before handling the error.
     * Exceptions rethrown by processApiError are handled by type: payment and card errors show
     * their announcement or a dialog, other APIErrors go to AnnouncementUtil first and fall back
     * to a dialog, and any other throwable shows a dialog. If processApiError returns normally,
     * nothing further happens here.
     */
    private class PurchaseErrorListener implements ErrorListener {
        private SubscriptionPurchaseOption option;

        private PurchaseErrorListener(SubscriptionPurchaseOption option) {
            this.option = option;
        }

        @Override
        public void onErrorResponse(APIError apiError) {
            logPurchaseResult(option, false, getOptionIndexForId(option.getId()));
            purchaseInProgress = false;
            progressLayout.setVisibility(View.GONE);
            try {
                processApiError(apiError, AccessFromScreenEnum.ViaPass);
            } catch (CreditCardInvalid | PaymentError paymentError) {
                if (paymentError.getAnnouncement() != null) {
                    showAnnouncement(paymentError.getAnnouncement());
                } else {
                    showErrorDialog(apiError, null);
                }
            } catch (APIError e) {
                if (!AnnouncementUtil.handleApiError(ViaPassActivity.this, e)) {
                    showErrorDialog(apiError, null);
                }
            } catch (Throwable throwable) {
                showErrorDialog(throwable, null);
            }
        }
    }

    private class AccountResponseListener implements ResponseListener<GetAccountResponse> {
        @Override
        public void onResponse(GetAccountResponse response) {

            // Marking the account fetched stops later API client callbacks from loading it again
            // until the flag is cleared. The response is also put in the application's account
            // cache.
            accountFetched = true;
            ViaRiderApplication.getInstance().getAccountCache().setAccount(response);
            // With no active subscription, the list is shown unless the details fragment is
            // already on screen, which is left in place. With an active subscription, the active
            // fragment replaces everything.
            if (response.getRiderAccount().getActiveSubscription() == null) {
                if (getSupportFragmentManager()
                    .findFragmentById(R.id.flFragmentContainer) != detailsFragment) {
                    showFragment(SubscriptionFragment.SUBSCRIPTION_LIST);
                }
            } else {
                showFragment(SubscriptionFragment.ACTIVE_SUBSCRIPTION);
            }

            // Every account load returns the current balance to the caller.
            AccountBalance accountBalance = response.getRiderAccount().getAccountBalance();
            returnBalanceResult(accountBalance);

            updateCardDetails(response.getRiderAccount());

            updatePaymentSection();
            if (response.getBuySubscriptionInfo() != null){
                BuySubscriptionInfo buySubscriptionInfo = response.getBuySubscriptionInfo();
                activeSubscriptionFragment.setBuySubscriptionInfo(buySubscriptionInfo);
            }

            PersonaInfo profile = ProfileUtils.getCurrentPersona();
            if (profile != null) {
                personalProfile =
                    profile.getPersonaType().equals(PersonaType.PERSONAL);
            }
            progressLayout.setVisibility(View.GONE);
            activeSubscription = response.getRiderAccount().getActiveSubscription();
            Boolean isAutoRenewEnabled = response.getRiderAccount().isAutoRenewSubscription();
            if (activeSubscription == null) {
                // The map is rebuilt on each load. If two options share an id, the later one
                // replaces the earlier value but keeps the first position, because LinkedHashMap
                // does not reorder on re-insertion.
                purchaseOptions = new LinkedHashMap<Integer, SubscriptionPurchaseOption>();
                for (SubscriptionPurchaseOption option : response
                    .getSubscriptionPurchaseOptions()) {
                    purchaseOptions.put(option.getId(), option);
                }
                subscriptionListFragment.setOptions(purchaseOptions.values(), buildAnalyticsParams(null, null)
                );
                cardForPurchaseLayout.setVisibility(View.GONE);
                secondDivider.setVisibility(View.VISIBLE);
                termsButton.setText(getTermsTitle());
                GetAccountResponse getAccountResponse =
                    accountDataManager.getData().getValue();
                // The ride-credit linker is shown again only when the feature flag is on and the
                // account manager's cached response lists credit options.
                if (FeatureFlags.RIDE_CREDIT.isEnabled() && !getAccountResponse.getCreditPurchaseOptions().isEmpty()) {
                    rideCreditLinker.setVisibility(View.VISIBLE);
                }
                updatePaymentSection();
                bottomLayout.setBackgroundColor(ContextCompat.getColor(ViaPassActivity.this, android.R.color.white));
            } else {
                // A null auto-renew flag counts as off.
                boolean autoRenewEnabled = (isAutoRenewEnabled != null) && isAutoRenewEnabled;
                showActiveSubscription(autoRenewEnabled);
            }

            // nothing to buy and nothing active: tell the rider and leave
            if (response.getSubscriptionPurchaseOptions() == null || response
                .getSubscriptionPurchaseOptions().isEmpty()) {
                // Returning here skips the pending-id handling below, so the pending extra stays
                // in the intent, and the screen container stays hidden behind the message.
                if (response.getRiderAccount().getActiveSubscription() == null
                    && !isFinishing()) {
                    DialogUtils.showMessage(
                        ViaPassActivity.this,
                        getResources().getString(R.string.viapass_unavailable_message,
                            BalanceFormatter.format(accountDataManager.getData().getValue())),
                        (dialog, which) -> onCloseDialog(dialog, which)
                    );
                    screenContainer.setVisibility(View.GONE);
                    return;
                }
            }
            // The pending id is read and removed from the intent here, and then matched against
            // the options in this response.
            Integer pendingSubscriptionId = ViaPassActivity.this.readPendingSubscriptionId();
            SubscriptionPurchaseOption pendingOption = findOptionInList(pendingSubscriptionId,
                response.getSubscriptionPurchaseOptions());
            // A matching option with no active subscription opens its details as a purchase-driven
            // selection. A match while a subscription is active logs a conflict and offers a
            // contact option. An id that matches no option logs a different conflict, pops the
            // back stack and shows an error.
            if (pendingOption != null) {
                if (activeSubscription == null) {
                    onPurchaseOptionSelected(pendingOption, null, true);
                } else {
                    logConflictMessage(String.valueOf(pendingSubscriptionId),
                        "viapass_already_active");
                    DialogUtils.showDialog(ViaPassActivity.this, null,
                        getResources().getString(R.string.viapass_already_active_error),
                        getString(R.string.contact_us),
                        (dialog, which) -> onContactUsClicked(dialog, which), getString(R.string.ok),
                        null, true);
                }
            } else if (pendingSubscriptionId != null) {
                logConflictMessage(String.valueOf(pendingSubscriptionId), "vipass_does_not_exist");
                ViaPassActivity.this.getSupportFragmentManager().popBackStack();
                DialogUtils.showError(ViaPassActivity.this, getString(R.string.viapass_not_available));
            }
            // The container is shown on every path that does not return early above.
            screenContainer.setVisibility(View.VISIBLE);
        }

        /**
         * Dismissing the unavailable message closes the screen.
         */
        private void onCloseDialog(DialogInterface dialog, int id) {
            finish();
        }

        /**
         * Opens the feedback email from the already-active dialog.
         */
        private void onContactUsClicked(DialogInterface dialog, int id) {
            sendFeedback();
        }
    }
}
