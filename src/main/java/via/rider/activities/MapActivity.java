/*
 * Hosts the rider's main map screen, driving it from the shared TripStateMachine. onCreate builds
 * the data-bound layout, resets the state machine and subscribes to it, and registers the
 * state-machine view models, which all send their ViewActions to onViewActionObserved. It then
 * hands views and controllers to LegacyMapViewModel. User input goes back to the machine as
 * dispatched Events, and the machine's state changes come in through onStateChanged. When the Maps
 * SDK delivers a GoogleMap, onMapReady applies the style, attaches controllers and runs the tasks
 * queued in deferredTaskQueue. Map padding is rebuilt from DimensionProvider views on state
 * changes, camera actions, drawer changes and bus events.
 */
package via.rider.activities;

import dagger.hilt.android.AndroidEntryPoint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.databinding.DataBindingUtil;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.leanplum.Leanplum;
import com.mparticle.MParticle;
import com.ridewithvia.lou.saintlouis.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

import via.rider.ViaRiderApplication;
import via.rider.account.data_manager.AccountManager;
import via.rider.account.use_case.LogOutUseCase;
import via.rider.activities.concessions.ConcessionsActivity;
import via.rider.activities.multileg.MultiLegRepository;
import via.rider.activities.multileg.MultiLegBottomViewData;
import via.rider.activities.multileg.MultiLegRouteRequest;
import via.rider.activities.multileg.TripDetailsViewModel;
import via.rider.activities.nextrides.MyNextJourneysActivity;
import via.rider.activities.support.SupportCenterActivity;
import via.rider.activities.tickets.AddTicketActivity;
import via.rider.activities.tickets.NativeTicketsActivity;
import via.rider.activities.tickets.RemoteTicketsActivity;
import via.rider.activities.tickets.RemoteTicketsStage;
import via.rider.analytics.AnalyticsManager;
import via.rider.analytics.enums.AccessFromScreenEnum;
import via.rider.analytics.logs.billing.BillingAnalyticsLog;
import via.rider.analytics.logs.billing.BillingEventAction;
import via.rider.analytics.logs.billing.BillingOutcome;
import via.rider.analytics.logs.billing.BillingScreenType;
import via.rider.analytics.logs.billing.BillingSourceType;
import via.rider.analytics.logs.billing.BillingTypedAnalyticsLog;
import via.rider.analytics.logs.tickets.MyTicketsClickAnalyticsEvent;
import via.rider.components.DrawerToggleHelper;
import via.rider.components.components.AddressBottomView;
import via.rider.components.components.CustomMapView;
import via.rider.components.components.LazyViewHolder;
import via.rider.components.components.LegacyBookingFlowView;
import via.rider.components.components.timetable.PublicTransportTimetableBottomView;
import via.rider.components.ticket.TicketToggleViewModel;
import via.rider.controllers.AcceptedProposalController;
import via.rider.controllers.BookRideFlowController;
import via.rider.controllers.BottomSheetPresenter;
import via.rider.controllers.CardStateController;
import via.rider.controllers.SupportActionsController;
import via.rider.controllers.googlemap.GoogleMapController;
import via.rider.databinding.MapActivityBinding;
import via.rider.dialog.DefaultAnnouncementDialog;
import via.rider.dialog.SubscriptionAnnouncementDialog;
import via.rider.eventbus.event.CloseDialogEvent;
import via.rider.eventbus.event.LogoutEvent;
import via.rider.eventbus.event.MapAnimateEvent;
import via.rider.eventbus.event.MapPaddingEvent;
import via.rider.eventbus.event.PaymentMethodClickEvent;
import via.rider.eventbus.event.ResetTimerEvent;
import via.rider.features.common.StateMachineDrawerAdapter;
import via.rider.features.common.accessibility.AccessibilityVisibilityHelper;
import via.rider.features.common.dialog.ApiErrorDialog;
import via.rider.features.common.dialog.DialogDismissListener;
import via.rider.features.common.drawer.DrawerRouter;
import via.rider.features.common.drawer.DrawerScreen;
import via.rider.features.common.drawer.di.DrawerEntryPoint;
import via.rider.features.common.use_case.ShowDialogUseCase;
import via.rider.features.common.use_case.WaitForStaleFrame;
import via.rider.features.dialog.ProposalDialogNavigator;
import via.rider.features.dialogs.DialogRequest;
import via.rider.features.extra_passengers.di.module.ExtraPassengersModule;
import via.rider.features.extra_passengers.di.repository.ExtraPassengersRepository;
import via.rider.features.feedback.FeedbackDialogManager;
import via.rider.features.feedback.FeedbackViewModel;
import via.rider.features.history.list.presentation.HistoryActivity;
import via.rider.features.map.delegates.MyLocationDotVisibilityDelegate;
import via.rider.features.map_debug.ZoomLevelViewModel;
import via.rider.features.multiple_city_env.delegates.UpdateActiveCityByPolygonDelegate;
import via.rider.features.navigation.NavigationEvent;
import via.rider.features.navigation.NavigationHandler;
import via.rider.features.payments.providers.PaymentProvider;
import via.rider.features.payments.usecase.ConfirmPaymentUseCase;
import via.rider.features.permissions.PermissionsRequester;
import via.rider.features.poi.viewmodel.PoiViewModel;
import via.rider.features.proposal.delegates.ProposalErrorDelegate;
import via.rider.features.service_area.model.ServiceArea;
import via.rider.features.service_area.model.ServicePolygon;
import via.rider.features.service_area.module.PolygonsModule;
import via.rider.features.service_area.module.PolygonsUpdateDelegateModule;
import via.rider.features.service_area.usecase.ServiceAreaUseCase;
import via.rider.features.service_area.viewmodel.PolygonsViewModel;
import via.rider.features.settings.di.SettingsModule;
import via.rider.features.subservices.SubServicesViewModel;
import via.rider.features.subservices.events.SubServicesSyncedEvent;
import via.rider.features.subservices.usecase.SubServicesUseCase;
import via.rider.features.timeslots.state.PrescheduleTimeslotState;
import via.rider.features.timeslots.viewmodel.HomePrescheduleTimeslotsViewModel;
import via.rider.features.trip_details.usecase.TripDetailsUseCase;
import via.rider.features.tutorial.viewmodel.TutorialOverlayViewModel;
import via.rider.features.van_route.AnimatedVanMarkerCameraUpdateDelegate;
import via.rider.features.van_route.VanRouteRepository;
import via.rider.features.wait_for_ride.analytics.WaitForRideLegsEvent;
import via.rider.features.wait_for_ride.usecase.WaitForRideUseCase;
import via.rider.features.web_verification.repository.WebVerificationRepository;
import via.rider.features.web_verification.repository.WebVerificationRepositoryFactory;
import via.rider.features.zoom_button.ZoomButtonViewModel;
import via.rider.features.zoom_button.ui.ZoomButton;
import via.rider.features.zoom_button.usecase.ZoomButtonUseCase;
import via.rider.frontend.RiderFrontendConsts;
import via.rider.frontend.entity.auth.WhoAmI;
import via.rider.frontend.entity.location.PolylineStyle;
import via.rider.frontend.entity.location.ViaLatLng;
import via.rider.frontend.entity.purchase.PaymentAction;
import via.rider.frontend.entity.ride.ProposalAnnouncementInfo;
import via.rider.frontend.entity.rider.dynamicmenu.MenuItem;
import via.rider.frontend.error.CreditCardInvalid;
import via.rider.frontend.error.PaymentError;
import via.rider.frontend.error.SubscriptionRequiredError;
import via.rider.frontend.response.GetAccountResponse;
import via.rider.frontend.response.GetLineInfoResponse;
import via.rider.frontend.response.HeartBeatResponse;
import via.rider.frontend.response.PostRideDataResponse;
import via.rider.frontend.response.WebVerificationResponse;
import via.rider.infra.analytics.AnalyticsLogger;
import via.rider.infra.entity.announcement.Announcement;
import via.rider.infra.entity.announcement.AnnouncementButtonAction;
import via.rider.infra.frontend.error.APIError;
import via.rider.infra.interfaces.ActionCallback;
import via.rider.infra.logging.ViaLogger;
import via.rider.infra.model.RequestFailureInvestigation;
import via.rider.infra.utils.ActivityUtil;
import via.rider.infra.utils.ConnectivityUtils;
import via.rider.infra.utils.KeyboardUtils;
import via.rider.infra.utils.LocaleUtils;
import via.rider.infra.utils.LocationUtils;
import via.rider.infra.utils.ObjectUtils;
import via.rider.infra.utils.Optional;
import via.rider.interfaces.CorePayloadHolder;
import via.rider.interfaces.MapViewContract;
import via.rider.interfaces.PaymentCallback;
import via.rider.interfaces.PaymentFlowListener;
import via.rider.managers.AppSessionManager;
import via.rider.managers.CredentialsHandler;
import via.rider.managers.FeatureFlags;
import via.rider.managers.HeartBeatManager;
import via.rider.model.CenteringButtonType;
import via.rider.model.LocationSelectionState;
import via.rider.model.NavigationDrawerItem;
import via.rider.model.ProfileDeeplink;
import via.rider.model.ProposalDeeplink;
import via.rider.model.ProposalDeeplinkWrapper;
import via.rider.model.RideFeedbackParcel;
import via.rider.model.payments.PaymentRequest;
import via.rider.repository.AnalyticsRepositoryEntryPoint;
import via.rider.repository.RiderConsentStatusRepository;
import via.rider.repository.SeasonalConfigRepository;
import via.rider.repository.repository.RepositoriesContainer;
import via.rider.statemachine.TripStateMachine;
import via.rider.statemachine.events.activity.ClickActivityBackButtonEvent;
import via.rider.statemachine.events.idle.ClickIdleCurrentLocationButtonEvent;
import via.rider.statemachine.events.idle.ClickIdleLocationButtonWithGpsTurnedOffEvent;
import via.rider.statemachine.events.map.MapReadyEvent;
import via.rider.statemachine.events.proposal.DeeplinkReceivedEvent;
import via.rider.statemachine.events.proposal.TermsAndConditionsAcceptedEvent;
import via.rider.statemachine.events.proposal.TermsAndConditionsRejectedEvent;
import via.rider.statemachine.payload.DeeplinkPayload;
import via.rider.statemachine.payload.IdleStatePayload;
import via.rider.statemachine.states.BaseRiderTripState;
import via.rider.statemachine.states.idle.IdleState;
import via.rider.statemachine.states.idle.SetDestinationState;
import via.rider.statemachine.states.idle.SetOriginState;
import via.rider.statemachine.states.idle.suggestions.SetDestinationAfterProposalState;
import via.rider.statemachine.states.idle.suggestions.SetOnMapDestinationState;
import via.rider.statemachine.states.idle.suggestions.SetOnMapOriginState;
import via.rider.statemachine.states.idle.suggestions.SetOriginAfterProposalState;
import via.rider.statemachine.states.idle.suggestions.SetOriginLastKnownLocationState;
import via.rider.statemachine.states.interfaces.EditIdleAddressStateInterface;
import via.rider.statemachine.states.interfaces.IdlePublicTransportationLineDetailsInterface;
import via.rider.statemachine.states.interfaces.IdlePublicTransportationTimetableInterface;
import via.rider.statemachine.states.interfaces.MapMovingStateInterface;
import via.rider.statemachine.states.interfaces.SetOnMapInterface;
import via.rider.statemachine.states.proposal.ProposalState;
import via.rider.statemachine.states.proposal.ProposalsListState;
import via.rider.statemachine.states.proposal.preschedule.PrescheduleConfirmationState;
import via.rider.statemachine.states.proposal.preschedule.PrescheduleProposalsListState;
import via.rider.statemachine.states.proposal.preschedule.PrescheduleState;
import via.rider.statemachine.states.proposal.preschedule.RequestingImmediateAcceptPrescheduleProposalState;
import via.rider.statemachine.states.proposal.preschedule.RequestingProposalState;
import via.rider.statemachine.states.proposal.preschedule.RequestingValidatePrescheduledRideState;
import via.rider.statemachine.viewaction.ActivityResultAction;
import via.rider.statemachine.viewaction.AnnouncementViewAction;
import via.rider.statemachine.viewaction.BottomHeightViewAction;
import via.rider.statemachine.viewaction.DialogViewAction;
import via.rider.statemachine.viewaction.LineDetailsViewAction;
import via.rider.statemachine.viewaction.MapCameraUpdatePayload;
import via.rider.statemachine.viewaction.MultiLegRouteViewAction;
import via.rider.statemachine.viewaction.ViewActionEvent;
import via.rider.uimodel.MarkerUiModel;
import via.rider.util.AccessibilityUtil;
import via.rider.util.AnnouncementUtil;
import via.rider.util.DeeplinkUtil;
import via.rider.util.DeferredTaskQueue;
import via.rider.util.DialogUtils;
import via.rider.util.EmailIntentUtils;
import via.rider.util.InboxUtils;
import via.rider.util.KioskModeUserManager;
import via.rider.util.LastKnownLocationProvider;
import via.rider.util.LatLngUtils;
import via.rider.util.PermissionHelper;
import via.rider.util.PolygonsInfoDebugUtil;
import via.rider.util.ProfileUtils;
import via.rider.util.ResourceUtil;
import via.rider.util.coroutines.CollectDelegatesRunner;
import via.rider.viewmodel.AddressesViewModel;
import via.rider.viewmodel.BookingMarkersViewModel;
import via.rider.viewmodel.BookingStateViewModel;
import via.rider.viewmodel.FloatingPinViewModel;
import via.rider.viewmodel.IdleViewModel;
import via.rider.viewmodel.InfoViewsViewModel;
import via.rider.viewmodel.LegacyMapViewModel;
import via.rider.viewmodel.MainFlowMapAdapter;
import via.rider.viewmodel.MainFlowViewModelAdapter;
import via.rider.viewmodel.PrescheduleViewModel;
import via.rider.viewmodel.ProposalViewModel;
import via.rider.viewmodel.ScheduleViewModel;
import via.rider.viewmodel.SearchingForDriverData;
import via.rider.viewmodel.ToolbarViewModel;
import via.rider.viewmodel.TripGlobalViewModel;
import via.rider.viewmodel.ViaRiderStateMachineViewModel;
import via.smvvm.BaseViewModel;
import via.smvvm.SilentStateMarker;
import via.smvvm.ViewAction;
import via.smvvm.dimensions.Dimension;
import via.smvvm.dimensions.DimensionProvider;
import via.smvvm.dimensions.DimensionType;
import via.statemachine.Event;
import via.statemachine.State;
import via.statemachine.interfaces.StateChangeListener;

/**
 * Activity showing the map and the booking flow.
 */
@AndroidEntryPoint(BaseViaRiderActivity.class)
public class MapActivity extends Hilt_MapActivity implements MapViewContract,
        OnMapReadyCallback, GoogleMap.OnMapLoadedCallback, StateChangeListener, OnMapsSdkInitializedCallback, DialogDismissListener {

    protected static final ViaLogger logger = ViaLogger.getLogger(MapActivity.class);

    /**
     * Scoped to this activity and created in onCreate before any view model lookup, so every later
     * get for the same class returns the same instance.
     */
    protected ViewModelProvider viewModelProvider;

    /**
     * Set by the LocationSource installed in onMapReady while the map's my-location layer is
     * active, and null before activation or after deactivation. onLocationChanged forwards each
     * fix to it only when it is set.
     */
    private LocationSource.OnLocationChangedListener locationChangedListener;

    protected AccountManager accountDataManager;

    /**
     * Null until onMapReady runs. Camera and style methods check it before use, and
     * initMapIfNeeded treats null as the signal to load the map.
     */
    protected GoogleMap googleMap;

    /**
     * requestLocationAndCenter asks for permissions through this instance, and
     * onRequestPermissionsResult passes the system result back to it, so both sides must use this
     * same object.
     */
    private PermissionHelper permissionHelper = new PermissionHelper();

    /**
     * Non-null while startLocationUpdates holds an active subscription. It also guards against
     * subscribing twice, and stopLocationUpdates sets it back to null.
     */
    private LocationCallback locationCallback;

    /**
     * Style JSON taken in onMapReady from the seasonal configuration, or from the raw map_style
     * resource when that is empty.
     */
    private String mapStyle;

    /**
     * Copy of mapStyle with one extra rule that makes business points of interest visible. It is
     * built in onMapReady and picked by any mode other than MAP_STYLE_MODE_DEFAULT.
     */
    private String mapStyleWithPoi;
    /**
     * -1 matches no real mode, so the first setMapStyleMode call after the map exists always
     * applies a style.
     */
    private int currentMapStyleMode = -1;
    /**
     * Mode that selects mapStyle; setMapStyleMode maps every other value to mapStyleWithPoi.
     */
    protected static final int MAP_STYLE_MODE_DEFAULT = 0;

    protected RelativeLayout progressLayout;
    /**
     * Injected, and handed to LegacyMapViewModel in bindViewModels.
     */
    @Inject
    protected RiderConsentStatusRepository riderConsentStatusRepository;

    // Boolean to verify that map activity is resumed
    private boolean resumed;
    // Boolean to verify that logout was requested while activity is not resumed
    private boolean pendingLogout;

    /**
     * Dialog last reported through onDialogShown. onDialogDismissed clears it, closeActiveDialog
     * dismisses it, and ApiErrorDialog receives it when an error action arrives.
     */
    private DialogFragment activeDialog;

    /**
     * Assigned in onCreate from activity_map. Nearly every method reads views through it, so those
     * calls rely on onCreate having run.
     */
    protected MapActivityBinding binding;

    /**
     * The process-wide instance from TripStateMachine.getInstance(). This activity resets it,
     * subscribes two listeners to it, and clears its handlers in onDestroy.
     */
    protected TripStateMachine tripStateMachine;

    /**
     * Every view model registered through getOrCreateLiveViewModel or its factory variant, keyed
     * by class. Registering a class again replaces its entry. onActivityResult walks these values,
     * and getPolygonsViewModel reads from the map.
     */
    private final HashMap<Class<? extends BaseViewModel>, MutableLiveData<? extends ViaRiderStateMachineViewModel>> viewModelsByClass =
            new HashMap<>();

    /**
     * Holds work that needs the map. onCreate posts the initial heartbeat here, and onMapReady
     * flushes the queue after the map and its controllers are attached.
     */
    private final DeferredTaskQueue deferredTaskQueue = new DeferredTaskQueue();

    /**
     * Drawer router. Its screen changes trigger padding updates, its full-screen flag changes the
     * bottom padding rule in updateMapPadding, and it shows multi-leg route summaries.
     */
    @Inject
    protected DrawerRouter drawerScreenNotifier;

    /**
     * Handles the NavigationEvent values emitted by TripDetailsViewModel.
     */
    @Inject
    NavigationHandler navigationHandler;

    /**
     * Created in setUpDrawer, registered as a drawer listener, and shared with LegacyMapViewModel.
     */
    protected DrawerToggleHelper drawerToggleHelper;

    /**
     * Rows of the side menu, reloaded from the rider configuration each time the drawer starts to
     * open. A tapped list position indexes this list, and any position past its end is the logout
     * row.
     */
    private List<MenuItem> menuRows = new ArrayList<>();

    @Inject
    StateMachineDrawerAdapter drawerAdapter;

    /**
     * Receives proposal errors through ProposalErrorDelegate in setUpDelegates.
     */
    @Inject
    ProposalDialogNavigator proposalDialogNavigator;

    /**
     * Shows the DialogRequest values emitted by TripDetailsViewModel.
     */
    @Inject
    ShowDialogUseCase showDialogUseCase;

    /**
     * Shows or dismisses the feedback dialog according to FeedbackViewModel rate results.
     */
    @Inject
    FeedbackDialogManager feedbackDialogManager;

    /**
     * Created near the end of onCreate from the repositories and the location button. It receives
     * legs from WaitForRideLegsEvent.
     */
    private WaitForRideUseCase waitForRideUseCase;

    /**
     * Updates the background views for accessibility in onCreate; its listener is unregistered in
     * onDestroy.
     */
    @Inject
    protected AccessibilityVisibilityHelper accessibilityVisibilityHelper;

    /**
     * Passed to listenToZoomState in onCreate together with mainFlowMapAdapter.
     */
    @Inject
    protected ZoomButtonUseCase zoomButtonUseCase;

    /**
     * Supplies the van route to AnimatedVanMarkerCameraUpdateDelegate and is passed into
     * TripDetailsUseCase.
     */
    @Inject
    protected VanRouteRepository vanRouteUseCase;

    /**
     * The tickets set-up handed to the ticket screens; none is configured for this app.
     */
    private Serializable ticketsConfig;

    @Inject
    protected MultiLegRepository multiLegRepository;

    /**
     * Used with confirmPaymentUseCase when the payment flow listener confirms a payment.
     */
    @Inject
    protected PaymentProvider paymentProvider;

    /**
     * Runs payment confirmation for the listener given to LegacyMapViewModel, with an empty
     * extra-parameters map.
     */
    @Inject
    protected ConfirmPaymentUseCase confirmPaymentUseCase;

    /**
     * Receives map zoom levels, but only when SettingsModule is enabled in onMapReady.
     */
    protected ZoomLevelViewModel zoomLevelViewModel;

    /**
     * Taken from the state-machine live data in bindViewModels. Many activity methods delegate to
     * it, and the lifecycle paths that can run before binding check it for null.
     */
    protected LegacyMapViewModel legacyMapViewModel;

    /**
     * Inflates the legacy booking flow view from its stub only when a matching state first
     * appears. It is created in onCreate before stateChangeListener subscribes, because that
     * listener uses it.
     */
    private LazyViewHolder<LegacyBookingFlowView> legacyBookingFlowHolder;

    /**
     * Pixel height read in onCreate. adjustDimensions shrinks the bottom padding so the map keeps
     * at least this much vertical room.
     */
    private int markerPinMaxHeight;

    public CustomMapView getMapView() {
        return binding.mapView;
    }

    /**
     * Reads the instance registered in bindViewModels. If nothing is registered, the map returns
     * null and the getValue call throws, which is why onActivityResult reaches it through
     * resolveOrNull.
     */
    public PolygonsViewModel getPolygonsViewModel() {
        return (PolygonsViewModel) viewModelsByClass.get(PolygonsViewModel.class).getValue();
    }

    /**
     * Built when the activity object is created, from the application instance. onCityChanged
     * clears it together with the session reset.
     */
    private ExtraPassengersRepository extraPassengersRepository =
            ExtraPassengersModule.provideRepository(ViaRiderApplication.getInstance());
    /**
     * Looks up the service polygon for a point in findServicePolygon, which feeds
     * UpdateActiveCityByPolygonDelegate.
     */
    private ServiceAreaUseCase polygonsUpdateUseCase = new ServiceAreaUseCase(PolygonsUpdateDelegateModule.provideDelegate());

    /**
     * Fetched from viewModelProvider in bindViewModels before observeNavigation and
     * observeTripDetailsDialog use it. It gets its use case in onMapReady.
     */
    private TripDetailsViewModel tripDetailsViewModel;
    /**
     * Fetched in bindViewModels. Its sending, error and rate-result streams are observed once the
     * map is ready.
     */
    private FeedbackViewModel feedbackViewModel;

    private TutorialOverlayViewModel tutorialOverlayViewModel;

    /**
     * Second state-machine listener, kept in a field so onDestroy can unsubscribe the same
     * reference. It only toggles the booking flow view.
     */
    private StateChangeListener stateChangeListener = this::updateBookingFlowVisibility;

    /**
     * One observer shared by every registered view model, so every ViewAction they emit arrives in
     * onViewActionObserved.
     */
    private Observer<ViewAction> viewActionObserver = MapActivity.this::onViewActionObserved;

    /**
     * Shows the booking flow view when the new state is an instance of any class in
     * LegacyBookingFlowView.STATE_CLASSES, and hides it otherwise. On the first match the stub is
     * inflated and the view is given both states once. Later matches only set it visible.
     */
    private void updateBookingFlowVisibility(State newState, State previousState) {
        boolean shouldDisplayBookingFlow = LegacyBookingFlowView.STATE_CLASSES.stream()
                .anyMatch(stateClass -> isStateInstance(newState, stateClass));

        if (shouldDisplayBookingFlow) {
            // Only the inflation path passes the current and previous states to the view; when it
            // is already inflated this block is skipped.
            if (!legacyBookingFlowHolder.isInflated()) {
                legacyBookingFlowHolder.inflate();
                legacyBookingFlowHolder.getView()
                        .setStates(newState, previousState)
                        .apply();
            }

            legacyBookingFlowHolder.getView().setVisibility(View.VISIBLE);
        } else {
            legacyBookingFlowHolder.getView().setVisibility(View.GONE);
        }
    }

    /**
     * Wraps Class.isInstance so the raw class list can serve as a stream predicate.
     */
    private static boolean isStateInstance(State state, Class stateClass) {
        return stateClass.isInstance(state);
    }

    /**
     * Fetched in onCreate before bindViewModels, because MainFlowViewModelAdapter is built with it
     * at the end of bindViewModels.
     */
    private PoiViewModel poiViewModel;

    /**
     * Fetches the details of the remote ticket pages. It is created at the start of onCreate,
     * before any menu item can use it.
     */
    private WebVerificationRepository webVerificationRepository;

    /**
     * Created in bindViewModels. Its flow status shows or hides the current-location row, and
     * onMapReady starts its sync.
     */
    private SubServicesViewModel subServicesViewModel;

    /**
     * Chooses a branch by the ViewAction name string, and each branch casts the payload to the
     * type its sender uses. The state is read once here; the polygon-debug and camera branches use
     * it.
     */
    private void onViewActionObserved(ViewAction viewAction) {
        logger.debug("ViewAction observed of type: " + viewAction.getName());
        State state = TripStateMachine.getInstance().getState();
        switch (viewAction.getName()) {
            // Runs only when the polygon debug util is enabled and the state payload holds a core
            // payload with a destination. It looks up the polygons at that destination and shows
            // them in the debug overlay.
            case "show_polygons_debug_info_action":
                if (PolygonsInfoDebugUtil.isEnabled()) {
                    if (state.getPayload() instanceof CorePayloadHolder) {
                        CorePayloadHolder payloadHolder = (CorePayloadHolder) state.getPayload();
                        ViaLatLng location = payloadHolder.getCorePayload().getDestinationLatLng();
                        if (location != null) {
                            PolygonsViewModel viewModel = getPolygonsViewModel();
                            PolygonsInfoDebugUtil.setPolygons(ObjectUtils.resolveOrNull(() -> getPolygonsByLocation(viewModel, location)));
                            PolygonsInfoDebugUtil.showInfo();
                        }
                    }
                }
                break;
            case "show_address_bottom_view_action":
                binding.bottomView.showViewType((AddressBottomView.ViewType) viewAction.getPayload());
                break;
            // With accessibility on, the bottom sheet update waits for AccessibilityUtil's
            // callback; otherwise it runs now. In both cases a Boolean.TRUE payload expands the
            // sheet and anything else collapses it.
            case "expand_address_view_action":
                if (AccessibilityUtil.isAccessibilityEnabled(this)) {
                    AccessibilityUtil.showAddressView(this, (isExpanded, eventType) -> onAddressViewExpanded(viewAction, isExpanded, eventType));
                    break;
                }
                updateAddressBottomView(viewAction);
                break;
            case "map_camera_update_action":
                // While the map is locked for driver assignment the searching screen is visible,
                // so camera actions return without touching padding.
                if (isPendingForAssignment()) {
                    logger.debug("we are in pending for assignment. do not change map paddings cause the searching for driver activity is visible");
                    return;
                }
                // A full reload is entering SetOriginAfterProposalState from another state class
                // while the session manager is uninitialized. For example, going from
                // ProposalsListState to SetOriginAfterProposalState with an uninitialized session
                // makes it true. The camera update then runs despite the list-state exclusion
                // below, and onCameraUpdateFrame re-dispatches the origin as a current-location
                // click.
                boolean isFullReload = state instanceof SetOriginAfterProposalState && !tripStateMachine.isPreviousStateClassEquals(SetOriginAfterProposalState.class) && !sessionManager.isInitialized();
                // Outside a full reload, the requesting and proposal-list states skip camera
                // updates. Every other state defers the update through WaitForStaleFrame.
                if (isFullReload || !(state instanceof RequestingValidatePrescheduledRideState || state instanceof RequestingProposalState || state instanceof ProposalsListState || state instanceof PrescheduleProposalsListState)) {
                    new WaitForStaleFrame(getLifecycle(), lastFrame -> onCameraUpdateFrame(viewAction, state, isFullReload, lastFrame));
                }
                break;
            case "show_multi_leg_route_on_map":
                if (viewAction.getPayload() != null) {
                    MultiLegRouteViewAction action = (MultiLegRouteViewAction) viewAction.getPayload();

                    // Draws the multi-leg route with the flag set to true, then marks the payload
                    // as shown once it is drawn.
                    legacyMapViewModel.showMultiLegRoute(
                            action.getRoute(),
                            true
                    );

                    action.markShown();
                }
                break;
            case "show_multi_leg_bottom_view_action":
                // Hides the keyboard before the drawer router shows the multi-leg summary.
                if (viewAction.getPayload() != null) {
                    KeyboardUtils.hideKeyboard(this);
                    MultiLegBottomViewData data = (MultiLegBottomViewData) viewAction.getPayload();
                    showMultiLegBottomView(data);
                }
                break;
            case "show_line_details_route_on_map":
                if (viewAction.getPayload() != null) {
                    LineDetailsViewAction action = (LineDetailsViewAction) viewAction.getPayload();

                    // Draws the line details, then frames the line's polylines. A null last point
                    // means only the polyline points are framed.
                    legacyMapViewModel.showLineDetails(action);

                    GetLineInfoResponse getLineInfoResponse = action.getLineInfoResponse();
                    // If the response or its polylines are absent, the lookup yields null and
                    // updateBookingMarkers frames an empty point list.
                    updateBookingMarkers(ObjectUtils.resolveOrNull(() -> getLinePolylinesOrNull(getLineInfoResponse)), null
                    );
                }
                break;
            case "show_timetable_bottom_view_action":
                // Hides the keyboard and shows the requested timetable view type, then attaches
                // this activity to the timetable view.
                if (viewAction.getPayload() != null) {
                    KeyboardUtils.hideKeyboard(this);
                    binding.timetableBottomView.showViewType((PublicTransportTimetableBottomView.ViewType) viewAction.getPayload());
                    binding.timetableBottomView.attachActivity(this);
                }
                break;
            case "calculate_height_view_action":
                // The payload's flags choose which height becomes the floating buttons' bottom
                // padding; see calculateMarginHeight.
                calculateMarginHeight((BottomHeightViewAction) viewAction.getPayload());
                break;
            case "show_api_error_action":
            case "SHOW_ALERT_DIALOG_ACTION":
                // Both names open ApiErrorDialog, which receives the current activeDialog and this
                // activity as context and dismiss listener.
                new ApiErrorDialog(viewAction, activeDialog, this, this).show();
                break;
            case "dialog_from_announcement_utils_action":
                DialogViewAction dialogAction = (DialogViewAction) viewAction.getPayload();
                // An APIError first tries to show its own announcement. The plain error dialog
                // appears only when no announcement was shown, or at once for any other error
                // type. The plain dialog's OK passes true to the payload callback, and the
                // announcement path passes true on accept and false on dismiss.
                if (dialogAction != null && dialogAction.getError() != null) {
                    final boolean shouldShowErrorDialog;
                    if (dialogAction.getError() instanceof APIError) {
                        shouldShowErrorDialog = !AnnouncementUtil.showApiAnnouncement(
                                this,
                                ((APIError) dialogAction.getError()).getAnnouncement(),
                                new ApiAnnouncementListener(dialogAction),
                                binding.overlayView,
                                AccessFromScreenEnum.Proposal
                        );
                    } else {
                        shouldShowErrorDialog = true;
                    }
                    if (shouldShowErrorDialog) {
                        showErrorDialog(dialogAction.getError(), (dialog, which) -> onAnnouncementDialogOk(dialogAction, dialog, which));
                    }
                }
                break;
            case "show_announcement_dialog_action":
                ((DialogFragment) viewAction.getPayload()).show(getSupportFragmentManager(), MapActivity.class.getSimpleName());
                break;
            case "show_error_dialog":
                Throwable throwable = (Throwable) viewAction.getPayload();
                showErrorDialog(throwable, null);
                break;
            case "show_skip_billing_announcement_action":
                AnnouncementViewAction actionPayload = (AnnouncementViewAction) viewAction.getPayload();
                if (actionPayload != null) {
                    // The announcement comes from a PaymentError when the payload has one, then
                    // from a CreditCardInvalid error, and otherwise is null.
                    Announcement announcement = actionPayload.findAnnouncement(PaymentError.class, APIError::getAnnouncement, actionPayload.findAnnouncement(CreditCardInvalid.class, APIError::getAnnouncement, null));
                    // With an announcement, the skip-billing dialog is shown over the progress
                    // layout and the screen view is logged. Without one, the plain error dialog is
                    // shown, and its OK dispatches the event mapped to the OK button.
                    if (AnnouncementUtil.hasAnnouncement(announcement)) {
                        DialogUtils.showAnnouncementDialog(this, announcement,
                                DefaultAnnouncementDialog.AnnouncementType.SKIP_BILLING_PROPOSAL, new SkipBillingAnnouncementListener(actionPayload),
                                findViewById(R.id.progress_layout));
                        trackBillingScreenEvent(BillingScreenType.SkipBilling.INSTANCE, AccessFromScreenEnum.Proposal, actionPayload.getRideId());
                    } else {
                        showErrorDialog(actionPayload.getError(), (dialog, which) -> onSkipBillingButton(actionPayload, dialog, which));
                    }
                }
                break;
            case "show_subscription_announcement_action":
                AnnouncementViewAction subscriptionAnnouncementPayload = (AnnouncementViewAction) viewAction.getPayload();
                if (subscriptionAnnouncementPayload != null) {
                    // The dialog is shown only when the payload maps OPEN_SUBSCRIPTION_FORM to an
                    // event. The dialog's action then dispatches that event whatever action value
                    // it reports, and the subscription screen view is logged.
                    ViewActionEvent viewActionEvent = (ViewActionEvent) subscriptionAnnouncementPayload.getButtonActions().get(AnnouncementButtonAction.OPEN_SUBSCRIPTION_FORM);
                    if (viewActionEvent != null) {
                        new SubscriptionAnnouncementDialog(
                                this,
                                subscriptionAnnouncementPayload.getAnnouncementOf(SubscriptionRequiredError.class).getAnnouncement(),
                                action -> openSubscriptionForm(viewActionEvent, action)).
                                show();

                        trackBillingScreenEvent(BillingScreenType.Subscription.INSTANCE, AccessFromScreenEnum.Proposal, subscriptionAnnouncementPayload.getRideId());
                    }
                }
                break;
            case "finish_activity":
                finish();
                break;
            case "start_activity":
                ActivityResultAction resultAction = (ActivityResultAction) viewAction.getPayload();
                // Starts the payload intent with the slide transition and the request code the
                // sender chose; the result comes back through onActivityResult.
                startActivityForResultSlide(resultAction.getIntent(), resultAction.getRequestCode());
                break;
            case "start_searching_for_driver_activity":
                SearchingForDriverData searchData = (SearchingForDriverData) viewAction.getPayload();
                // Passes every field of the search data to LegacyMapViewModel. A null payload
                // starts nothing.
                if (searchData != null) {
                    legacyMapViewModel.startSearchingForDriver(
                            searchData.getProposal(), searchData.getOrigin(), searchData.getPaymentMethod(), searchData.getDestination(),
                            searchData.getRideId(), searchData.getCityId(), searchData.getPassengersCount(), searchData.getPickupEta(), searchData.getDropoffEta());
                }
                break;
            case "show_terms_and_conditions_announcement_action":
                // Shows the terms announcement, or continues the booking at once when none is
                // shown; see onTermsAndConditions.
                onTermsAndConditions((ProposalAnnouncementInfo) viewAction.getPayload());
                break;
            case "activity_open_payment_methods":
                AccessFromScreenEnum source = (AccessFromScreenEnum) viewAction.getPayload();
                // The payload is the source screen used when opening the payment methods screen
                // over the overlay view.
                ProfileUtils.openPaymentMethods(this, source, false, binding.overlayView);
                break;
            case "activity_connectivity_dialog_action":
                //noinspection unchecked
                DialogUtils.showConnectivityDialog(this, viewAction.getPayload() != null ? (DialogInterface.OnClickListener) viewAction.getPayload() : null);
                break;
            case "activity_toggle_drawer_action":
                // Only turns the drawer off; nothing here opens or closes it.
                binding.drawerLayout.setDrawerEnabled(false);
                break;
            case "open_feedback_action":
                feedbackViewModel.onShowFeedback();
                break;
            case "open_external_email_app":
                EmailIntentUtils.openEmailApp(MapActivity.this);
                break;
            case "activity_back_button_click_action":
                // Calls the framework's back handling directly. Going through this class's
                // onBackPressed would re-run its chain and could dispatch
                // ClickActivityBackButtonEvent again.
                super.onBackPressed();
                break;
            case "set_keyboard_visibility_action":
                // A true payload opens the keyboard and false hides it. A null payload changes
                // nothing.
                if (viewAction.getPayload() != null) {
                    if ((Boolean) viewAction.getPayload()) {  // is keyboard open ?
                        KeyboardUtils.showKeyboard(this);
                    } else {
                        KeyboardUtils.hideKeyboard(this);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Separate target for ObjectUtils.resolveOrNull; it dereferences the response without a null
     * check.
     */
    private static List getLinePolylinesOrNull(GetLineInfoResponse linePolylines) {
        return linePolylines.getPolylines();
    }

    /**
     * Converts the location to the maps LatLng type before asking the view model for the polygons
     * at that point.
     */
    private static List getPolygonsByLocation(PolygonsViewModel viewModel, ViaLatLng location) {
        return viewModel.getPolygonsByLocation(location.getGoogleStyleLatLng());
    }

    /**
     * On the plain error dialog, OK counts as acceptance, so the payload callback receives true.
     */
    private static void onAnnouncementDialogOk(DialogViewAction dialogAction, DialogInterface dialog, int which) {
        dialogAction.getCallback().call(Boolean.TRUE);
    }

    private void showMultiLegBottomView(MultiLegBottomViewData data) {
        drawerScreenNotifier.showMultiLegRoute(data);
    }

    /**
     * Dispatches the event the payload maps to the OK button. dispatchViewActionEvent does nothing
     * when there is no mapping.
     */
    private void onSkipBillingButton(AnnouncementViewAction payload, DialogInterface dialog, int which) {
        dispatchViewActionEvent((ViewActionEvent) payload.getButtonActions().get(AnnouncementButtonAction.OK));
    }

    /**
     * The action value the dialog reports is ignored; the event chosen when the dialog was built
     * is always dispatched.
     */
    private void openSubscriptionForm(ViewActionEvent viewActionEvent, AnnouncementButtonAction action) {
        dispatchViewActionEvent(viewActionEvent);
    }

    private static Long getProposalId(ProposalAnnouncementInfo announcementInfo) {
        return announcementInfo.getProposal().getProposalId();
    }

    /**
     * Accept and dismiss each log billing analytics and dispatch the accepted or rejected event
     * with the same payload. When AnnouncementUtil shows nothing, the booking continues through
     * requestProposalOrPrescheduled, as if no terms were needed.
     */
    private void onTermsAndConditions(ProposalAnnouncementInfo actionPayload) {
        final Announcement announcement = actionPayload.getAnnouncement();
        // If the payload has no proposal, proposalId is null and the analytics ride id becomes the
        // string "null" through String.valueOf.
        final Long proposalId = ObjectUtils.resolveOrNull(() -> getProposalId(actionPayload));
        boolean isAnnouncementShowing = AnnouncementUtil.showAnnouncementDialog(this, announcement,
                new DefaultAnnouncementDialog.AnnouncementListener() {
                    @Override
                    public void onAccept() {
                        trackBillingAnalytics(BillingEventAction.Accept.INSTANCE, BillingSourceType.Primary.INSTANCE, BillingScreenType.TermsAndConditions.INSTANCE, AccessFromScreenEnum.Proposal, proposalId);
                        tripStateMachine.dispatch(new Event.Builder(TermsAndConditionsAcceptedEvent.class).setPayload(actionPayload));
                    }

                    @Override
                    public void onDismiss() {
                        logger.info("handleProposalTermsAndConditions user clicked dismiss");
                        trackBillingAnalytics(BillingEventAction.Dismiss.INSTANCE, BillingSourceType.Secondary.INSTANCE, BillingScreenType.TermsAndConditions.INSTANCE, AccessFromScreenEnum.Proposal, proposalId);
                        tripStateMachine.dispatch(new Event.Builder(TermsAndConditionsRejectedEvent.class).setPayload(actionPayload));
                    }
                }, null);
        if (isAnnouncementShowing) {
            trackBillingLog(BillingOutcome.Terms.INSTANCE, BillingScreenType.TermsAndConditions.INSTANCE, AccessFromScreenEnum.Proposal, proposalId);
        } else {
            requestProposalOrPrescheduled(actionPayload);
        }
    }

    /**
     * Chooses between the preschedule and immediate request according to whether the current state
     * is a PrescheduleState.
     */
    private void requestProposalOrPrescheduled(ProposalAnnouncementInfo announcementInfo) {
        // Proposal View Model should request a proposal or a prescheduled ride depending on flow
        viewModelProvider.get(ProposalViewModel.class).selectProposalAndReset(tripStateMachine.getState() instanceof PrescheduleState, announcementInfo);
    }

    /**
     * Screen views are logged with the Standard outcome. Only the shown terms announcement uses
     * the Terms outcome.
     */
    private void trackBillingScreenEvent(BillingScreenType billingScreenType, AccessFromScreenEnum fromScreen, Long rideId) {
        trackBillingLog(BillingOutcome.Standard.INSTANCE, billingScreenType, fromScreen, rideId);
    }

    /**
     * Click analytics always use the Standard outcome; the caller supplies the action, the button
     * source and the screen.
     */
    private void trackBillingAnalytics(BillingEventAction action, BillingSourceType sourceType, BillingScreenType screenType, AccessFromScreenEnum fromScreen, Long rideId) {
        final BillingTypedAnalyticsLog billingAnalyticsLog = new BillingTypedAnalyticsLog(String.valueOf(rideId), BillingOutcome.Standard.INSTANCE, screenType, action, sourceType, fromScreen);
        AnalyticsManager.getInstance(this).trackAnalyticsLog(billingAnalyticsLog);
    }

    private void trackBillingLog(BillingOutcome outcome, BillingScreenType billingScreenType, AccessFromScreenEnum fromScreen, Long rideId) {
        final BillingAnalyticsLog billingAnalyticsLog = new BillingAnalyticsLog(String.valueOf(rideId), outcome, billingScreenType, fromScreen);
        AnalyticsManager.getInstance(this).trackAnalyticsLog(billingAnalyticsLog);
    }

    /**
     * A null event is ignored, so callers can pass a button lookup that has no entry.
     */
    private void dispatchViewActionEvent(@Nullable ViewActionEvent event) {
        if (event != null) {
            tripStateMachine.dispatch(new Event.Builder(event.getEventClass()).setPayload(event.getPayload()));
        }
    }

    private void updateAddressBottomView(ViewAction viewAction) {
        // Boolean.TRUE expands the sheet; null, false and any other value collapse it. The view
        // type is always PICKUP_DROPOFF.
        final int state = Boolean.TRUE.equals(viewAction.getPayload()) ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED;

        binding.bottomView.showViewTypeWithState(state, AddressBottomView.ViewType.PICKUP_DROPOFF);
    }

    /**
     * Matches the callback shape AccessibilityUtil expects. The expansion flag and event type are
     * ignored, and the result is always true.
     */
    private boolean onAddressViewExpanded(ViewAction viewAction, boolean isExpanded, int eventType) {
        updateAddressBottomView(viewAction);
        return true;
    }

    /**
     * Built at the end of bindViewModels. onCreate, setUpDelegates and the zoom button all use
     * mainFlowMapAdapter, so they must run after bindViewModels.
     */
    protected MainFlowViewModelAdapter mainFlowViewModelAdapter;
    private MainFlowMapAdapter mainFlowMapAdapter;

    /**
     * Goes to the state machine on each call and overwrites the map entry for the class. The state
     * machine is also given viewActionObserver, so this view model's actions reach
     * onViewActionObserved.
     */
    private <T extends ViaRiderStateMachineViewModel> MutableLiveData<T> getOrCreateLiveViewModel(Class<T> viewModelClass) {
        final MutableLiveData<T> viewModel = tripStateMachine.observeViewModel(this, viewModelClass, viewActionObserver);
        viewModelsByClass.put(viewModelClass, viewModel);
        return viewModel;
    }

    /**
     * Same as getOrCreateLiveViewModel, except that the given factory builds the view model.
     * PolygonsViewModel needs this because it takes constructor arguments.
     */
    private <T extends ViaRiderStateMachineViewModel> MutableLiveData<T> getOrCreateLiveViewModelWithFactory(Class<T> viewModelClass, ViewModelProvider.Factory factory) {
        final MutableLiveData<T> viewModel = tripStateMachine.observeViewModelWithFactory(this, viewModelClass, factory, viewActionObserver);
        viewModelsByClass.put(viewModelClass, viewModel);
        return viewModel;
    }

    /**
     * Order matters here. PrescheduleViewModel and BookingMarkersViewModel must be registered
     * before ProposalViewModel receives them. The binding's view models must be set before their
     * live data are read back through getBookingMarkersLiveData, getBookingStateLiveData and
     * getAddressesLiveData. LegacyMapViewModel must be read before its setters run.
     */
    private void bindViewModels(@NonNull MapActivityBinding binding) {
        binding.setIdleViewModel(getOrCreateLiveViewModel(IdleViewModel.class));
        binding.setInfoViewsViewModel(getOrCreateLiveViewModel(InfoViewsViewModel.class));
        binding.setScheduleViewModel(getOrCreateLiveViewModel(ScheduleViewModel.class));
        final MutableLiveData<PrescheduleViewModel> prescheduleViewModelLiveData = getOrCreateLiveViewModel(PrescheduleViewModel.class);
        final MutableLiveData<ProposalViewModel> proposalViewModelLiveData = getOrCreateLiveViewModel(ProposalViewModel.class);
        proposalViewModelLiveData.getValue().setPrescheduleViewModel(prescheduleViewModelLiveData);
        proposalViewModelLiveData.getValue().setBookingMarkersViewModel(getOrCreateLiveViewModel(BookingMarkersViewModel.class));
        binding.setProposalViewModel(proposalViewModelLiveData);
        binding.setPrescheduleViewModel(prescheduleViewModelLiveData);
        binding.setBookingMarkersViewModel(getOrCreateLiveViewModel(BookingMarkersViewModel.class));
        legacyMapViewModel = getOrCreateLiveViewModel(LegacyMapViewModel.class).getValue();
        legacyMapViewModel.setRiderConsentStatusRepository(riderConsentStatusRepository);
        subServicesViewModel = SubServicesViewModel.create(getApplication(), this);
        binding.setSubServicesViewModel(subServicesViewModel);
        // Each flow status change updates the current-location row after a frame delay; see
        // onFlowStatusChanged.
        subServicesViewModel.getFlowStatus().observe(this, status -> {
            MapActivity.this.onFlowStatusChanged(status);
        });
        binding.setAddressesViewModel(getOrCreateLiveViewModel(AddressesViewModel.class));
        binding.setFloatingPinViewModel(getOrCreateLiveViewModel(FloatingPinViewModel.class));
        binding.setBookingStateViewModel(getOrCreateLiveViewModel(BookingStateViewModel.class));
        binding.setToolbarViewModel(getOrCreateLiveViewModel(ToolbarViewModel.class));
        // Marker UI models from the booking markers view model are drawn by the map view for as
        // long as this activity is alive.
        binding.getBookingMarkersLiveData().getValue().getMarkersLiveData().observe(this,
                this::applyMarkersViewState);
        binding.getBookingStateLiveData().getValue().setMapView(binding.mapView);
        binding.getAddressesLiveData().getValue().setAddressStateLiveData(getOrCreateLiveViewModel(BookingStateViewModel.class));
        // Comes from this activity's provider, and is the same store the state-machine
        // registrations use only if the state machine uses it too; LegacyMapViewModel is given
        // this instance.
        final ScheduleViewModel scheduleViewModel = viewModelProvider.get(ScheduleViewModel.class);
        legacyMapViewModel.setScheduleViewModel(scheduleViewModel, this);
        tripDetailsViewModel = viewModelProvider.get(TripDetailsViewModel.class);
        legacyMapViewModel.setTripDetailsViewModel(tripDetailsViewModel);
        feedbackViewModel = viewModelProvider.get(FeedbackViewModel.class);
        // The factory passes the application and the polygon module. The UI model stream of this
        // view model then keeps the map view's polygons up to date.
        final LiveData<PolygonsViewModel> polygonsViewModel = getOrCreateLiveViewModelWithFactory(PolygonsViewModel.class, new PolygonsViewModel.PolygonsViewModelFactory(getApplication(), PolygonsModule.provide(this)));
        binding.setSubServicesViewModel(SubServicesViewModel.create(getApplication(), this));
        polygonsViewModel.getValue().getUiModelLiveDataFlow().observe(this, binding.mapView::setPolygonUIModel);
        binding.setTripGlobalViewModel(getOrCreateLiveViewModel(TripGlobalViewModel.class));

        ZoomButtonViewModel zoomButtonViewModel = viewModelProvider.get(ZoomButtonViewModel.class);
        // Combines the drawer, the state machine and the proposal, trip details, idle and POI view
        // models into one adapter. The map adapter then adds the zoom button view model.
        mainFlowViewModelAdapter = new MainFlowViewModelAdapter(
                DrawerEntryPoint.drawerOf(this),
                tripStateMachine,
                proposalViewModelLiveData.getValue(),
                tripDetailsViewModel,
                getIdleViewModel(),
                poiViewModel);
        mainFlowMapAdapter = new MainFlowMapAdapter(mainFlowViewModelAdapter, zoomButtonViewModel);

        // These Kotlin collectors run in this activity's lifecycle. They push adapter map elements
        // to the map view, drawer flow state to the drawer layout, and payment requests from the
        // proposal view model.
        MapActivityExtKt.collectMapElementsFromAdapter(this, mainFlowMapAdapter, binding.mapView);
        MapActivityExtKt.collectDrawerFlowState(this, drawerScreenNotifier, binding.drawerLayout);
        MapActivityExtKt.collectNoncePaymentRequests(this, proposalViewModelLiveData.getValue());
    }

    private void applyMarkersViewState(MarkerUiModel markersViewState) {
        binding.mapView.setMarkersViewState(markersViewState);
    }

    private void onBookingFlowInflated(ViewStub stub, LegacyBookingFlowView view) {
        // Runs when the booking stub first inflates, and registers ProposalViewModel again in
        // viewModelsByClass, replacing the earlier entry.
        view.setViewModel(getOrCreateLiveViewModel(ProposalViewModel.class));
    }

    @NonNull
    IdleViewModel getIdleViewModel() {
        return viewModelProvider.get(IdleViewModel.class);
    }

    @NonNull
    PoiViewModel getPoiViewModel() {
        return viewModelProvider.get(PoiViewModel.class);
    }

    /**
     * The map is locked while the driver search is pending. Camera actions and the
     * immediate-accept padding reset are skipped then.
     */
    private boolean isPendingForAssignment() {
        return legacyMapViewModel.isMapLocked();
    }

    /**
     * This function is called when a permission dialog is closed.
     * When user denies dialog the application opens the settings screen.
     *
     * @param result indicates if to open permission settings
     */
    private void onPermissionSettingsResult(Boolean result) {
        // A true result opens the app's system settings page, and false only logs.
        logger.debug("Permissions: open permissions settings = " + result);
        if (result) {
            PermissionHelper.openAppSettings(this);
        }
    }

    private Long getRiderId2() {
        // Rider id used in the ticket click analytics events.
        return RepositoriesContainer.getInstance().getCredentialsRepository().getRiderId();
    }

    private boolean shouldRefreshCamera(@Nullable State newState, @Nullable State previousState) {
        // True when returning to SetOriginAfterProposalState from a preschedule confirmation, or
        // while the heartbeat reports a scheduled ride. updateMapPadding then re-centres on idle
        // states even if no dimension changed.
        final boolean isFullReload = newState instanceof SetOriginAfterProposalState && (previousState instanceof PrescheduleConfirmationState || HeartBeatManager.getInstance().isRideScheduled());
        return isFullReload;
    }

    private void onFlowStatusChanged(Integer status) {
        // The row update is deferred through WaitForStaleFrame, bound to this lifecycle.
        new WaitForStaleFrame(getLifecycle(), lastFrame -> onFrameRendered(status, lastFrame));
    }

    private Unit onFrameRendered(Integer status, Long lastFrame) {
        // Status 0 shows the current-location row, and any other value hides it.
        binding.bottomView.setCurrentLocationVisible(status == 0);
        return null;
    }

    /**
     * Accept logs analytics and dispatches the OK event. Dismiss only logs, so the state machine
     * does not move.
     */
    class SkipBillingAnnouncementListener implements DefaultAnnouncementDialog.AnnouncementListener {
        private final AnnouncementViewAction announcementAction;

        SkipBillingAnnouncementListener(AnnouncementViewAction actionPayload) {
            announcementAction = actionPayload;
        }

        @Override
        public void onAccept() {
            trackBillingAnalytics(BillingEventAction.Accept.INSTANCE, BillingSourceType.Primary.INSTANCE, BillingScreenType.SkipBilling.INSTANCE, AccessFromScreenEnum.Proposal, announcementAction.getRideId());
            dispatchViewActionEvent((ViewActionEvent) announcementAction.getButtonActions().get(AnnouncementButtonAction.OK));
        }

        @Override
        public void onDismiss() {
            trackBillingAnalytics(BillingEventAction.Dismiss.INSTANCE, BillingSourceType.Secondary.INSTANCE, BillingScreenType.SkipBilling.INSTANCE, AccessFromScreenEnum.Proposal, announcementAction.getRideId());
        }
    }

    /**
     * Turns the announcement result into the DialogViewAction callback: true on accept, false on
     * dismiss.
     */
    class ApiAnnouncementListener implements DefaultAnnouncementDialog.AnnouncementListener {
        private final DialogViewAction dialogAction;

        ApiAnnouncementListener(DialogViewAction dialogAction) {
            this.dialogAction = dialogAction;
        }

        @Override
        public void onAccept() {
            dialogAction.getCallback().call(Boolean.TRUE);
        }

        @Override
        public void onDismiss() {
            dialogAction.getCallback().call(Boolean.FALSE);
        }
    }

    /**
     * The first matching rule wins. An open drawer closes; registered back callbacks run;
     * LegacyMapViewModel may handle the press; a POI selection is cleared; manual selection or a
     * timetable returns to pickup and dropoff; an expanded pickup and dropoff sheet goes back
     * through AddressesViewModel; the passengers view is dismissed. Otherwise
     * ClickActivityBackButtonEvent goes to the state machine.
     */
    @Override
    @Deprecated
    public void onBackPressed() {
        if (binding.drawerLayout != null && binding.drawerLayout.isDrawerOpen()) {
            binding.drawerLayout.closeDrawers();
        } else if (getOnBackPressedDispatcher().hasEnabledCallbacks()) {
            super.onBackPressed();
        } else if (legacyMapViewModel.shouldHandleBack()) {
            legacyMapViewModel.handleBack();
        } else if (binding.bottomView.getCurrentViewType() == AddressBottomView.ViewType.POI_SELECTION) {
            viewModelProvider.get(PoiViewModel.class).selectPoi(null);
        } else if (binding.bottomView.getCurrentViewType() == AddressBottomView.ViewType.POI_SELECTION ||
                binding.bottomView.getCurrentViewType() == AddressBottomView.ViewType.MANUAL_SELECTION ||
                binding.timetableBottomView.getCurrentViewType() == PublicTransportTimetableBottomView.ViewType.TIME_TABLE) {
            binding.bottomView.showViewType(AddressBottomView.ViewType.PICKUP_DROPOFF);
            // The timetable view type is cleared together with the address view reset, so both
            // bottom views agree.
            binding.timetableBottomView.clearViewType();
        } else if (binding.bottomView.getCurrentViewType() == AddressBottomView.ViewType.PICKUP_DROPOFF &&
                binding.bottomView.getBottomSheetState() == BottomSheetBehavior.STATE_EXPANDED) {
            // A new provider on this activity reads the same activity-scoped store, so this is the
            // same AddressesViewModel instance.
            new ViewModelProvider(this).get(AddressesViewModel.class).onBackToPickupDropoff(binding.bottomView);
        } else if (binding.bottomView.getCurrentViewType() == AddressBottomView.ViewType.CHANGE_PASSENGERS) {
            binding.bottomView.dismiss();
        } else {
            tripStateMachine.dispatch(new Event.Builder(ClickActivityBackButtonEvent.class));
        }
    }

    /**
     * Acts only while the fragment is still added. State loss is allowed so the call also works
     * after onSaveInstanceState, and an IllegalStateException is logged rather than rethrown. The
     * field is cleared only through onDialogDismissed.
     */
    public void closeActiveDialog() {
        if (activeDialog != null && activeDialog.isAdded()) {
            logger.debug("closeActiveDialog");
            try {
                activeDialog.dismissAllowingStateLoss();
            } catch (IllegalStateException e) {
                logger.error("Exception while closing a dialog of type " + activeDialog.getClass().getSimpleName(), e);
            }
        }
    }

    /**
     * The nested lookups give PICKUP for SetOriginState, DROPOFF for SetDestinationState, and
     * PICKUP for any other state. PICKUP is also returned before LegacyMapViewModel is bound.
     */
    @NotNull
    public LocationSelectionState getLocationSelectionState() {
        if (legacyMapViewModel != null) {
            return legacyMapViewModel.getStateResult(SetOriginState.class,
                    state -> getOriginSelectionState(state),
                    legacyMapViewModel.getStateResult(SetDestinationState.class,
                            state -> getDestinationSelectionState(state),
                            LocationSelectionState.PICKUP));
        }
        return LocationSelectionState.PICKUP;
    }

    private static LocationSelectionState getOriginSelectionState(SetOriginState state) {
        return LocationSelectionState.PICKUP;
    }

    private static LocationSelectionState getDestinationSelectionState(SetDestinationState state) {
        return LocationSelectionState.DROPOFF;
    }

    /**
     * EventBus handler on the main thread; any CloseDialogEvent closes the tracked dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloseActiveDialogEvent(CloseDialogEvent event) {
        closeActiveDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The seasonal configuration is marked loaded before super.onCreate runs.
        SeasonalConfigRepository.getInstance().setAppLoaded(this);

        super.onCreate(savedInstanceState);

        webVerificationRepository = WebVerificationRepositoryFactory.create(this);

        // The provider and the zoom, tutorial and POI view models come before bindViewModels,
        // which reads poiViewModel when it builds MainFlowViewModelAdapter.
        viewModelProvider = new ViewModelProvider(this);
        zoomLevelViewModel = viewModelProvider.get(ZoomLevelViewModel.class);
        tutorialOverlayViewModel = viewModelProvider.get(TutorialOverlayViewModel.class);
        poiViewModel = viewModelProvider.get(PoiViewModel.class);

        // When the launcher gave no heartbeat but one is cached, it is copied into the intent. The
        // block further down then applies it after the map is ready.
        if (!getIntent().hasExtra("via.rider.activities.MapActivity.EXTRA_INITIAL_HEARTBEAT") && HeartBeatManager.getInstance().getLastHeartBeat() != null) {
            getIntent().putExtra("via.rider.activities.MapActivity.EXTRA_INITIAL_HEARTBEAT", HeartBeatManager.getInstance().getLastHeartBeat());
        }

        // Clears the email-resent flag each time this screen is created.
        RepositoriesContainer.getInstance().getEmailVerificationRepository().setEmailResent(false);

        tripStateMachine = TripStateMachine.getInstance();

        binding = DataBindingUtil.setContentView(this, R.layout.activity_map);
        binding.setLifecycleOwner(this);

        progressLayout = findViewById(R.id.rlStateAwareGeneralProgress);

        View rootView = findViewById(android.R.id.content);
        // Installed on the content root, so requests from every descendant pass through it. While
        // the overlay is visible the events are dropped before reaching the framework.
        rootView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
                // Don't send accessibility events if the overlay is shown
                return binding.overlayView.getVisibility() == View.VISIBLE ? false : super.onRequestSendAccessibilityEvent(host, child, event);
            }
        });

        // Read once here, before any padding calculation can call adjustDimensions.
        markerPinMaxHeight = getResources().getDimensionPixelSize(R.dimen.marker_pin_max_height);

        // Asks for the latest renderer; onMapsSdkInitialized logs which renderer was actually
        // granted.
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);

        // The machine is reset before this activity subscribes, so the listener starts from a
        // reset machine, not from a previous screen's state.
        tripStateMachine.reset();
        tripStateMachine.subscribe(this);

        // Account data source; the concession menu item reads its WAV info from it.
        accountDataManager = AccountManager.get();

        bindViewModels(binding);
        observeNavigation();
        observeTripDetailsDialog();

        // The map view follows this activity's lifecycle. Each lifecycle callback below forwards
        // the matching call: start, resume, pause, stop, destroy, low memory and save state.
        this.binding.mapView.onCreate(savedInstanceState);

        // Lays the content out behind the status bar with stable insets and a light navigation
        // bar. getProposalTopInset adds the status bar height back for padding.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.status_bar_color));

        // Must come after bindViewModels, because setUpDrawer passes the toggle to
        // LegacyMapViewModel.
        setUpDrawer();
        MapActivityExtKt.registerCameraProvider(this);
        // The centering button either frames a line route or centres on the rider; the location
        // button always requests location and centres.
        binding.centeringButton.setOnClickListener(this::onLocationButtonClick);
        binding.locationButton.setOnClickListener(this::requestLocationAndCenter);

        // One controller serves two consumers: its primary and secondary listeners are reused by
        // BookRideFlowController's buttons.
        final AcceptedProposalController acceptedProposalController = new AcceptedProposalController(binding.proposalButtonsView, binding.bookingBannerView, this);

        legacyMapViewModel.setAcceptedProposalController(acceptedProposalController);
        legacyMapViewModel.setCardStateController(new CardStateController(binding.cardStateView, binding.cardStateContainer));
        legacyMapViewModel.setBottomSheetPresenter(new BottomSheetPresenter(new LazyViewHolder<>(binding.bottomPanel)));
        legacyMapViewModel.setDrawerLayout(binding.drawerLayout);
        legacyMapViewModel.setBookRideFlowController(new BookRideFlowController(
                findViewById(R.id.btnSetPickup), findViewById(R.id.btnSetDropoff),
                findViewById(R.id.confirm_proposal_button),
                acceptedProposalController.getPrimaryListener(), acceptedProposalController.getSecondaryListener()));
        legacyMapViewModel.setProposalButtons(binding.proposalButtons);
        legacyMapViewModel.setSupportActionsController(new SupportActionsController(this, legacyMapViewModel));
        legacyMapViewModel.setMarkerView(binding.markerView);
        legacyMapViewModel.setRideStatusView(binding.rideStatusView);
        legacyMapViewModel.setLocationButton(binding.locationButton);
        legacyMapViewModel.setTicketToggle(binding.ticketToggleView, viewModelProvider.get(TicketToggleViewModel.class));
        legacyMapViewModel.setBottomSheet(binding.bottomSheet);
        legacyMapViewModel.setOverlayView(binding.overlayView);
        // Gives LegacyMapViewModel the host hooks the payment flow needs: finishing, inflating,
        // restyling the map, caching a bitmap and reading polyline styles. confirmPayment adapts
        // the Java callback to the use case's Kotlin lambdas, with no extra parameters.
        legacyMapViewModel.setPaymentFlowListener(new PaymentFlowListener() {
            @Override
            public void finishScreen() {
                MapActivity.this.finish();
            }

            @NotNull
            @Override
            public BaseActivity getHostActivity() {
                return MapActivity.this;
            }

            @NotNull
            @Override
            public LayoutInflater getInflater() {
                return MapActivity.this.getLayoutInflater();
            }

            @Override
            public void onMapStyleModeChanged(int mapStyleMode) {
                MapActivity.this.setMapStyleMode(mapStyleMode);
            }

            @Override
            public void cacheBitmap(@NotNull Bitmap bitmap) {
                BaseViaRiderActivity.setCachedBitmap(bitmap);
            }

            @NonNull
            @Override
            public List<PolylineStyle> getPolylineStyles() {
                return MapActivity.this.binding.mapView.getPolylineStyles();
            }

            @Override
            public void confirmPayment(@NotNull PaymentRequest paymentRequest, @NotNull PaymentAction paymentAction, @NotNull String source, @NotNull PaymentCallback callback) {
                confirmPaymentUseCase.confirmPayment(
                        MapActivity.this,
                        paymentProvider,
                        paymentRequest,
                        paymentAction,
                        source,
                        Collections.emptyMap(),
                        newNonce -> {
                            callback.onSuccess(newNonce);
                            return Unit.INSTANCE;
                        },
                        paymentError -> {
                            callback.onError(paymentError);
                            return Unit.INSTANCE;
                        }
                );
            }
        });
        // The extraction removes the deeplink extra, so the same intent dispatches a given
        // deeplink at most once.
        handleProposalDeeplink(getIntent());

        if (getIntent().hasExtra("via.rider.activities.MapActivity.EXTRA_INITIAL_HEARTBEAT")) {
            HeartBeatResponse heartBeatResponse = (HeartBeatResponse) getIntent().getSerializableExtra("via.rider.activities.MapActivity.EXTRA_INITIAL_HEARTBEAT");

            if (heartBeatResponse != null) {
                // Deferred because applying the heartbeat needs the map; onMapReady flushes this
                // queue.
                deferredTaskQueue.post(() -> applyInitialHeartBeat(heartBeatResponse));
            }
        }
        // Each of these handlers removes the extras it consumes, so a later read of the same
        // intent does not apply them again.
        handleAnnouncementIntent(getIntent(), legacyMapViewModel);
        handleWavIntent(getIntent(), legacyMapViewModel);
        handleProfileDeeplink(getIntent(), legacyMapViewModel);

        legacyMapViewModel.startInitialLoad();

        // Opens a screen named by the page extra after initial loading has started; see
        // handleDeeplinkPage.
        handleDeeplinkPage();
        legacyMapViewModel.refreshCityData();

        Optional<WhoAmI> credentials = RepositoriesContainer.getInstance().getCredentialsRepository().getCredentials();
        // Applies cached rider credentials when present, with the flag false and no callback.
        if (credentials.isPresent()) {
            new CredentialsHandler().handleCredentials(this, credentials.get(), false, null);
        }
        new PermissionsRequester().requestPermissions(this);

        waitForRideUseCase = new WaitForRideUseCase(
                RepositoriesContainer.getInstance().getABTestingRepository(),
                RepositoriesContainer.getInstance().getRideRepository(),
                binding.locationButton,
                AnalyticsRepositoryEntryPoint.getAnalyticsRepository()
        );

        // Closing the drawer resets map padding; see onDrawerScreenChanged.
        drawerScreenNotifier.getScreenChanges().observe(this, this::onDrawerScreenChanged);

        // Must exist before stateChangeListener subscribes on the next line, because that listener
        // calls into the holder.
        legacyBookingFlowHolder = new LazyViewHolder<>(binding.legacyBookingStub, this::onBookingFlowInflated);

        tripStateMachine.subscribe(stateChangeListener);

        MapActivityExtKt.listenToCloseDrawerButtonVisibility(this);
        MapActivityExtKt.listenToConsentTypes(this);

        accessibilityVisibilityHelper.updateBackgroundViewForAccessibility(this);

        // The drawer container reports its height to LegacyMapViewModel, and onDestroy removes
        // this callback.
        binding.drawerContainer.setDrawerHeightCallback(new Function1<Integer, Unit>() {
            @Override
            public Unit invoke(Integer height) {
                legacyMapViewModel.setDrawerHeight(height);
                return null;
            }
        });

        MapActivityExtKt.updateDrawerContainerVisibility(this);

        // Collects zoom state in the lifecycle scope, using the adapter built in bindViewModels
        // and the injected zoom use case.
        MapActivityExtKt.listenToZoomState(this, LifecycleOwnerKt.getLifecycleScope(this), mainFlowMapAdapter, binding.mapView, zoomButtonUseCase);

        // The zoom button sits inside the drawer container and is driven by the same map adapter.
        ZoomButton zoomButton = binding.drawerContainer.findViewById(R.id.zoomButton);
        zoomButton.setMainFlowViewModelAdapter(mainFlowMapAdapter);

        MapActivityExtKt.listenToHeartbeatForZoomButtonVisibility(this);
        MapActivityExtKt.listenToImLateCancellingRide(this);
        MapActivityExtKt.listenToMainFlowViewModel(this);
        MapActivityExtKt.listenToTripDetailsCancellingRide(this);
        MapActivityExtKt.listenToStateAndHeartbeatForLocationUpdates(this);

        // Runs last, because the delegates need mainFlowMapAdapter, the ProposalViewModel error
        // stream and the van route.
        setUpDelegates();
    }

    private void setUpDrawer() {
        // The drawer indicator is turned off; the proposal view's menu button opens the drawer
        // instead.
        drawerToggleHelper = new DrawerToggleHelper(this, binding.drawerLayout, R.string.drawer_open, R.string.drawer_close);
        binding.drawerLayout.addDrawerListener(drawerToggleHelper);
        drawerToggleHelper.setDrawerIndicatorEnabled(false);
        legacyMapViewModel.setDrawerToggle(drawerToggleHelper);
        binding.proposalView.setOpenMenuClickListener(v -> binding.drawerLayout.openDrawer(GravityCompat.START));
        binding.drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                // The rows are read as the menu starts to open, so a configuration that came after the start is shown.
                if (newState != DrawerLayout.STATE_IDLE && !binding.drawerLayout.isDrawerOpen()) {
                    showMenuRows();
                }
            }
        });
        // The configuration's rows, then Log out.
        binding.menuList.setOnItemClickListener((parent, view, position, id) -> {
            // The drawer always closes first. For example, with three configured rows, positions 0
            // to 2 open their items and position 3 posts LogoutEvent, which onLogout turns into a
            // confirmation dialog.
            binding.drawerLayout.closeDrawers();
            if (position < menuRows.size()) {
                onNavigationItemSelected(menuRows.get(position).getType(), menuRows.get(position));
            } else {
                ViaRiderApplication.getInstance().getEventBus().post(new LogoutEvent());
            }
        });
    }

    /**
     * Replaces menuRows and the adapter together, so the click positions always match the labels
     * on screen. The logout label is always appended last.
     */
    private void showMenuRows() {
        menuRows = localRiderConfigurationRepository.getMenu();
        List<String> labels = new ArrayList<>();
        for (MenuItem row : menuRows) {
            labels.add(row.getLabel());
        }
        labels.add(getString(R.string.logout_yes));
        binding.menuList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
    }

    /**
     * Starts four delegates in the lifecycle scope. Proposal errors become dialogs. The
     * my-location dot follows the heartbeat visibility flow. The active city updates from the
     * polygon found for points from the city flow. Van route updates move the van marker.
     */
    private void setUpDelegates() {
        new CollectDelegatesRunner(
                this,
                LifecycleOwnerKt.getLifecycleScope(this),
                DelegateLists.of(
                        new ProposalErrorDelegate(
                                proposalDialogNavigator,
                                viewModelProvider.get(ProposalViewModel.class).getErrors()
                        ),
                        new MyLocationDotVisibilityDelegate(
                                this,
                                HeartBeatManager.getInstance().getVisibilityFlow(),
                                this::getGoogleMapController
                        ),
                        new UpdateActiveCityByPolygonDelegate(
                                tripStateMachine.getCityFlow(),
                                this::findRequestRide,
                                this::getCityId,
                                this::findServicePolygon
                        ),
                        new AnimatedVanMarkerCameraUpdateDelegate(
                                mainFlowMapAdapter,
                                vanRouteUseCase.getRoute(),
                                this::onVanLocationUpdate
                        )
                )
        ).start();
    }

    /**
     * Read lazily, on each use, because the controller is created in onMapReady after these
     * delegates start.
     */
    private GoogleMapController getGoogleMapController() {
        return legacyMapViewModel.getGoogleMapController();
    }

    private Unit onVanLocationUpdate(LatLng latLng) {
        // Van positions that arrive while there is no controller are dropped.
        if (legacyMapViewModel.getGoogleMapController() != null) {
            legacyMapViewModel.getGoogleMapController().onVanLocation(latLng);
        }
        return Unit.INSTANCE;
    }

    private ServicePolygon findServicePolygon(ViaLatLng latLng) {
        // Converts to the maps LatLng type before asking the use case for the enclosing polygon.
        return polygonsUpdateUseCase.findPolygon(latLng.getGoogleStyleLatLng(), true);
    }

    private Unit findRequestRide(ViaLatLng point) {
        // Requests city data for the point when connected, with the default timeout and no
        // callback. It returns Unit because the Kotlin delegate expects a function.
        requestCityIfConnected(point, null,
                new RequestFailureInvestigation(getClass(), "onApiClientConnected"),
                false, RiderFrontendConsts.DEFAULT_TIMEOUT_IN_MILLIS, null);
        return Unit.INSTANCE;
    }

    private void onCityChanged() {
        // A city change clears the extra-passenger data and the app session, then reloads city
        // data.
        extraPassengersRepository.clear();
        AppSessionManager.getInstance().resetSession();
        legacyMapViewModel.refreshCityData();
    }

    private void onLocationButtonClick(View view) {
        // With the ROUTE type the button shows the whole line overview; otherwise it requests
        // location and centres.
        if (CenteringButtonType.ROUTE.equals(binding.centeringButton.getButtonType())) {
            showRouteOverview();
        } else {
            requestLocationAndCenter(null);
        }
    }

    private void onViaPassClick(View view) {
        // Checks connectivity first; openViaPass opens the pass screen only on a connected
        // callback.
        checkConnectivityThen(this::openViaPass, view);
    }

    private void onRideCreditClick(View view) {
        // Checks connectivity first; openRideCredit then starts the ride credit screen with
        // request code 8.
        checkConnectivityThen(this::openRideCredit, view);
    }

    /**
     * This function is always called after the permissions of the FLP flow are determined.
     * When user agrees to permission, then we search for user's location.
     *
     * @param result indicates if permission for gathering user's location is granted.
     */
    private void onLocationPermissionResult(Boolean result) {
        if (result) {
            // On grant, asks for a fresh location with a 1000 ms argument and handles the result
            // in onMapLocationSelected. On denial, a rationale appears only when the helper says
            // one should, and that dialog can open app settings.
            requestCurrentLocation(this::onMapLocationSelected, 1000L);
        } else if (permissionHelper.shouldShowRationale(PermissionHelper.LOCATION_PERMISSIONS)) {
            PermissionHelper.showRationale(this, getString(R.string.permission_location_prompt), this::onPermissionSettingsResult);
        }
    }

    /**
     * Does nothing without a map or a location. On line details it shows the route up to the
     * rider. In idle states other than the timetable it dispatches a current-location click to the
     * state machine. In all other states it animates the camera to the rider at zoom 17.
     */
    private void onMapLocationSelected(LatLng gMapsLatLng) {
        if (googleMap != null && gMapsLatLng != null) {
            final State state = TripStateMachine.getInstance().getState();
            if (state instanceof IdlePublicTransportationLineDetailsInterface) {
                showRouteToLocation(gMapsLatLng);
            } else if (state instanceof IdleState && !(state instanceof IdlePublicTransportationTimetableInterface)) {
                TripStateMachine.getInstance().dispatch(new Event.Builder(ClickIdleCurrentLocationButtonEvent.class).setPayload(new ViaLatLng(gMapsLatLng)));
            } else {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .target(gMapsLatLng)
                        .zoom(17.0F)
                        .build()));
            }
        }
    }

    private void openRideCredit(Boolean isConnected) {
        startActivityForResultSlide(RideCreditActivity.Companion.createIntent(this), 8);
    }

    private void openViaPass(Boolean isConnected) {
        if (isConnected) {
            // Only a connected callback opens the pass screen with request code 10.
            startActivityForResultSlide(ViaPassActivity.createIntent(this), 10);
        }
    }

    private void openFavorites() {
        // Favorites opens with request code 5.
        Intent intent = new Intent(this, FavoritesActivity.class);
        startActivityForResultSlide(intent, 5);
    }

    void updateIdleLocation(Location location) {
        // Passes the fix to the idle view model's visibility logic, with null as its second
        // argument.
        binding.getIdleLiveData().getValue().updateVisibility(location, null);
    }

    @Override
    public void onNavigationItemSelected(NavigationDrawerItem selectedItem, @Nullable MenuItem item) {
        // Items that need the network are stopped up front with a no-connection dialog when
        // offline. All other items go ahead. Of the request codes used below, onActivityResult
        // acts on 3124, 7 and 12.
        if (!ConnectivityUtils.isConnected(this) &&
                (selectedItem == NavigationDrawerItem.EDIT_PROFILE ||
                        selectedItem == NavigationDrawerItem.RIDE_CREDIT ||
                        selectedItem == NavigationDrawerItem.BILLING ||
                        selectedItem == NavigationDrawerItem.VIAPASS ||
                        selectedItem == NavigationDrawerItem.SCHEDULED_RIDES ||
                        selectedItem.equals(NavigationDrawerItem.FEEDBACK) ||
                        selectedItem == NavigationDrawerItem.CONCESSION_VISUALIZATION)) {
            DialogUtils.showNoConnection(this);
            return;
        }

        switch (selectedItem) {
            case EDIT_PROFILE:
                AnalyticsLogger.logCustomEvent("Clicked on Edit Profile");
                // Profile result code 3124: a RESULT_OK return triggers logOut in
                // onActivityResult.
                startActivityForResultSlide(new Intent(this, ProfileActivity.class), 3124);
                break;
            case FAVORITES:
                AnalyticsLogger.logCustomEvent("Clicked on Favorites");
                openFavorites();
                break;
            case PROMO_CODES:
                Intent promoCodesActivityIntent = new Intent(this, PromoCodesActivity.class);
                // Promo codes use request code 7; a RESULT_OK return refetches polygons in
                // onActivityResult.
                startActivityForResultSlide(promoCodesActivityIntent, 7);
                break;
            case SHARE:
                AnalyticsLogger.logCustomEvent("Clicked on Share");
                openSpreadTheLoveActivity();
                break;
            case FREE_RIDES:
                AnalyticsLogger.logCustomEvent("Clicked on Free Rides");
                openSpreadTheLoveActivity();
                break;
            case RIDE_CREDIT:
                AnalyticsLogger.logCustomEvent("Clicked on Ride Credit");
                onRideCreditClick(null);
                break;
            case VIAPASS:
                AnalyticsLogger.logCustomEvent("Clicked on ViaPass");
                onViaPassClick(null);
                break;
            case BILLING:
                // Billing does nothing when its feature flag is off.
                if (FeatureFlags.Billing.isEnabled()) {
                    AnalyticsLogger.logCustomEvent("Clicked on Billing");
                    startActivityWithSlide(EditCreditCardActivity.Companion.createIntent(this));
                }
                break;
            case RIDE_HISTORY:
                AnalyticsLogger.logCustomEvent("Clicked on History");
                final Intent intent = new Intent(this, HistoryActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityWithSlide(intent);
                break;
            case INBOX:
                // The unread count is logged as a string property of the navigation event before
                // the inbox opens.
                final int notificationsCount = InboxUtils.getUnreadCount();
                AnalyticsLogger.logCustomProperty("notification_center_menu_click",
                        MParticle.EventType.Navigation,
                        new HashMap<String, String>() {{
                            put("unread_notifications_ctr", String.valueOf(notificationsCount));
                        }});
                logger.debug("INBOX_CHECK, MPARTICLE_EVENT_NOTIFICATIONS_CENTER_CLICKED = " + notificationsCount);
                startActivityWithSlide(new Intent(this, InboxActivity.class));
                break;
            case SCHEDULED_RIDES:
                // No view and no date are passed, so this opens without a preset date.
                openScheduledRides(null, null, "side_menu");
                break;
            case FEEDBACK:
                legacyMapViewModel.openFeedback();
                break;
            case HELP_CENTER:
            case CONTACT_US:
                // Help center and contact us open the same support screen, and both check
                // connectivity.
                openHelpCenter(null, "side_menu", true);
                break;
            case EXTERNAL_APP_LINK:
                // Uses the item's package name, and falls back to the app's configured package
                // string when it is absent or empty.
                String externalAppPackageName = ObjectUtils.resolveOrNull(() -> getExternalAppPackage(item));
                EmailIntentUtils.openUrl(this, TextUtils.isEmpty(externalAppPackageName)
                        ? getString(R.string.action_external_app_packagename) : externalAppPackageName, null);
                break;
            case URL:
                if (item != null) {
                    EmailIntentUtils.openUrl(this, null, item.getActionData().getUrl());
                } else {
                    logger.error("URL menu item is null");
                }
                break;
            case TICKETS:
                openTickets();
                break;
            case CONCESSION_VISUALIZATION:
                // Reads the WAV info from the current account data. The screen title is the item
                // label, or an empty string when it cannot be read.
                startActivityWithSlide(ConcessionsActivity.newIntent(this, ((GetAccountResponse) accountDataManager.getData().getValue()).getWavInfo(), "side_menu", ObjectUtils.resolveOrElse(() -> getMenuItemLabel(item), "")));
                break;
            case WEB_TICKETS:
                // Both web ticket items log the click with the rider id before requesting their
                // stage.
                final MyTicketsClickAnalyticsEvent event = new MyTicketsClickAnalyticsEvent(AccessFromScreenEnum.SideMenu, getRiderId2());
                AnalyticsManager.getInstance(this).trackAnalyticsLog(event);
                openWebTickets(RemoteTicketsStage.RIDER_TICKETS);
                break;
            case PURCHASE_WEB_TICKETS:
                final MyTicketsClickAnalyticsEvent event2 = new MyTicketsClickAnalyticsEvent(AccessFromScreenEnum.SideMenu, getRiderId2());
                AnalyticsManager.getInstance(this).trackAnalyticsLog(event2);
                openWebTickets(RemoteTicketsStage.PURCHASE_TICKETS);
                break;
            case SCAN_TICKET:
                // Scanning opens the add-ticket screen, tagged with the side-menu source and the
                // tickets configuration.
                startActivityWithSlide(AddTicketActivity.newIntent(this, AccessFromScreenEnum.SideMenu.getValue(), ticketsConfig));
                break;
            case MANUAL_TICKET:
                openWebTickets(RemoteTicketsStage.ADD_TICKET);
                break;
            default:
                break;
        }
    }

    private static String getExternalAppPackage(MenuItem item) {
        return item.getActionData().getPackageName();
    }

    private static String getMenuItemLabel(MenuItem item) {
        return item.getLabel();
    }

    public void openScheduledRides(View v, Date date, String origin) {
        // With no date the journeys screen may open in proposal mode; see openMyNextJourneys.
        checkConnectivityThen(isConnected -> openMyNextJourneys(date, origin, isConnected), v);
    }

    private void openMyNextJourneys(Date date, String origin, Boolean isConnected) {
        if (Boolean.TRUE.equals(isConnected)) {
            Intent intent = new Intent(this, MyNextJourneysActivity.class);
            // isDuringProposal is true only when no date is given and the current state is a
            // ProposalState. A date is passed as epoch milliseconds under its own extra.
            boolean isDuringProposal = (ProposalState.class.isInstance(TripStateMachine.getInstance().getState()) && date == null);
            intent.putExtra("via.rider.activities.MyNextJourneysActivity.IS_DURING_PROPOSAL_EXTRA", isDuringProposal);
            if (date != null) {
                intent.putExtra("via.rider.activities.MyNextJourneysActivity.SET_DATE_EXTRA", date.getTime());
            }
            intent.putExtra("via.rider.activities.MyNextJourneysActivity.ORIGIN_EXTRA", origin);
            // Next journeys use request code 12. onActivityResult closes the drawer when the
            // result sets a pickup time.
            startActivityForResultSlide(intent, 12);
        }
    }

    public void openHelpCenter(View view, String source, boolean checkConnectivity) {
        ActionCallback<Boolean> callback = isConnected -> openSupportCenter(source, isConnected);
        // With checkConnectivity false the support screen opens as if connected.
        if (checkConnectivity) {
            checkConnectivityThen(callback, view);
        } else {
            callback.call(Boolean.TRUE);
        }
    }

    private void openSupportCenter(String source, Boolean isConnected) {
        if (isConnected) {
            // The source extra records where the support screen was opened from.
            startActivityWithSlide(new Intent(this, SupportCenterActivity.class) {{
                putExtra(SupportCenterActivity.SOURCE, source);
            }});
        }
    }

    private void observeTripDetailsDialog() {
        // Null dialog requests are ignored in onDialogRequested.
        tripDetailsViewModel.getDialogEvents().observe(this, this::onDialogRequested);
    }

    private void onDialogRequested(DialogRequest r) {
        if (r != null) {
            showDialogUseCase.show(r, this);
        }
    }

    private void observeNavigation() {
        // Navigation events from trip details go to the injected navigation handler with this
        // activity as host.
        tripDetailsViewModel.getNavigationEvents().observe(this, this::onNavigationAction);
    }

    private void onNavigationAction(NavigationEvent action) {
        navigationHandler.handleNavigation(this, action);
    }

    @Override
    public void onDialogDismissed() {
        // Called by dialogs that take this activity as dismiss listener, so closeActiveDialog then
        // has nothing to close.
        activeDialog = null;
    }

    @Override
    public void onDialogShown(@NotNull DialogFragment fragment) {
        activeDialog = fragment;
    }

    @Override
    public void hideSupportActions() {
        // Hides the support actions through LegacyMapViewModel.
        legacyMapViewModel.setSupportActionsVisible(false);
    }

    private void openNativeTickets(Boolean isConnected) {
        // Only a connected callback opens the native tickets screen.
        if (Boolean.TRUE.equals(isConnected)) {
            Intent intentNativeTickets = NativeTicketsActivity.newIntent(this);
            startActivityWithSlide(intentNativeTickets);
        }
    }

    public void openTickets() {
        checkConnectivityThen(this::openNativeTickets, null);
    }

    public void openWebTickets(RemoteTicketsStage stage) {
        checkConnectivityThen(isConnected -> requestWebTickets(stage, isConnected), null);
    }

    private void requestWebTickets(RemoteTicketsStage stage, Boolean isConnected) {
        if (Boolean.TRUE.equals(isConnected)) {
            // The loading flag is set before the fetch, and both the success and the error
            // callback clear it.
            legacyMapViewModel.setWebTicketsLoading(true);
            webVerificationRepository.fetchDetails(stage, LocaleUtils.getLocale(this), null, this::openRemoteTickets, this::onWebTicketsError, false);
        }
    }

    private void openRemoteTickets(WebVerificationResponse detailsResponse) {
        legacyMapViewModel.setWebTicketsLoading(false);
        // A null response or an empty URL is shown as a server error.
        if (detailsResponse == null || TextUtils.isEmpty(detailsResponse.getUrl())) {
            DialogUtils.showError(this, getString(via.rider.infra.R.string.error_server));
        } else {
            // The remote tickets screen gets the response title, URL and allowed JavaScript
            // domains, with the side-menu source and the tickets configuration.
            startActivityWithSlide(RemoteTicketsActivity.newIntent(this,
                    new RemoteTicketsActivity.Params(detailsResponse.getTitle(), detailsResponse.getUrl(), detailsResponse.getJavaScriptAllowedDomains(), AccessFromScreenEnum.SideMenu, ticketsConfig)));
        }
    }

    private void onWebTicketsError(APIError error) {
        legacyMapViewModel.setWebTicketsLoading(false);
        logger.error("on startWebTicketsActivity WebVerificationDetailsRequest.onError" + error);
        showErrorDialog(error, null);
    }

    public void openFeedback() {
        // Does nothing until LegacyMapViewModel is bound.
        if (legacyMapViewModel != null) {
            legacyMapViewModel.openFeedback();
        }
    }

    public void onServiceAreaUpdated(@NotNull ServiceArea serviceArea) {
        // do nothing
    }

    void refreshServiceAreas() {
        // The cast requires every state of the machine to be a BaseRiderTripState. Refresh happens
        // only with a map controller and when the state asks for service areas.
        BaseRiderTripState baseRiderTripState = (BaseRiderTripState) tripStateMachine.getState();
        GoogleMapController mapController = legacyMapViewModel.getGoogleMapController();
        if (mapController != null && baseRiderTripState != null && baseRiderTripState.showServiceAreas()) {
            mapController.refreshServiceAreas();
        }
    }

    void startLocationUpdates() {
        // Subscribing is skipped while a subscription is active, so repeated calls keep a single
        // location callback.
        if (locationCallback != null) return;

        // Updates come at a 1000 ms argument to the provider, and each fix goes to
        // onLocationChanged.
        locationCallback = LastKnownLocationProvider.getInstance().requestLocationUpdates(this::onLocationChanged, 1000L);
    }

    private void onLocationChanged(Location location) {
        // Each fix feeds the map's my-location layer when active. In idle states it also updates
        // the idle view.
        if (locationChangedListener != null) {
            locationChangedListener.onLocationChanged(location);
        }

        final boolean isIdleState = tripStateMachine.isStateInstanceOf(IdleState.class);
        if (isIdleState) {
            updateIdleLocation(location);
        }
    }

    void stopLocationUpdates() {
        // Removes the stored callback and clears the field, so startLocationUpdates can subscribe
        // again.
        LastKnownLocationProvider.getInstance().removeLocationUpdates(locationCallback);
        locationCallback = null;
    }

    protected void setMapStyleMode(int newMapStyleMode) {
        // Ignored before the map exists or when the mode is unchanged. The mode is recorded only
        // after the style is set, so a call before onMapReady is dropped, and onMapReady applies
        // the default itself.
        if (newMapStyleMode != currentMapStyleMode && googleMap != null) {
            googleMap.setMapStyle(new MapStyleOptions(newMapStyleMode == MAP_STYLE_MODE_DEFAULT ? mapStyle : mapStyleWithPoi));
            currentMapStyleMode = newMapStyleMode;
        }
    }

    protected void initMapIfNeeded() {
        if (googleMap == null) {
            // Loads the map with this activity as the ready callback. Once googleMap is set, later
            // calls do nothing.
            binding.mapView.loadMap(MapActivity.this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // LegacyMapViewModel sees every result first.
        legacyMapViewModel.onActivityResult(requestCode, resultCode, data);

        // Each registered view model whose request codes include this one gets the result, and the
        // loop stops at the first that reports it handled. HashMap order is unspecified, so which
        // one is asked first is not fixed. The switch below always runs afterwards.
        for (MutableLiveData<? extends ViaRiderStateMachineViewModel> viewModel : viewModelsByClass.values()) {
            if (viewModel.getValue() != null) {
                boolean isViewModelInRequestCodes = viewModel.getValue().getActivityRequestCodes().contains(requestCode);
                if (isViewModelInRequestCodes) {
                    boolean isHandledByViewModel = viewModel.getValue().onActivityResult(requestCode, resultCode, data);
                    if (isHandledByViewModel) {
                        break;
                    }
                }
            }
        }

        switch (requestCode) {
            case 7:
                // Promo code screen result: polygons are refetched, but only if a polygons view
                // model is registered.
                if (resultCode == RESULT_OK) {
                    final PolygonsViewModel polygonsViewModel = ObjectUtils.resolveOrNull(this::getPolygonsViewModel);
                    if (polygonsViewModel != null) {
                        polygonsViewModel.fetchPolygons();
                    }
                }
                break;
            case 12:
                // Journeys result: the drawer closes only when the result sets a pickup time and
                // the drawer is open.
                if (resultCode == RESULT_OK && data != null && data.hasExtra("via.rider.activities.MyNextJourneysActivity.SET_PICKUP_TIME_EXTRA")) {
                    boolean isSetPickupTime = data.getBooleanExtra("via.rider.activities.MyNextJourneysActivity.SET_PICKUP_TIME_EXTRA", false);
                    if (isSetPickupTime && binding.drawerLayout.isDrawerOpen()) {
                        binding.drawerLayout.closeDrawers();
                    }
                }
                break;
            case 22:
                final boolean isStateListCondition = TripStateMachine.getInstance().isStateInstanceOf(ProposalsListState.class) || TripStateMachine.getInstance().isStateInstanceOf(PrescheduleProposalsListState.class);
                // Any non-null data while listing proposals, of either kind, requests proposals
                // again, whatever the result code.
                if (isStateListCondition && data != null) {
                    viewModelProvider.get(ProposalViewModel.class).requestProposalsAgain();
                }
                break;
            case 3124:
                // A RESULT_OK return from the profile screen logs the rider out.
                if (resultCode == RESULT_OK) {
                    logger.debug("CHECK_LOGOUT, logout");
                    logOut();
                }
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAnimateMapEvent(MapAnimateEvent event) {
        // Runs the camera update carried by the bus event; a null payload does nothing in
        // animateMapCamera.
        animateMapCamera(event.getPayload());
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Steps run in order. The map is attached to the view, UI settings and pin are set, the
        // style is applied, the map goes to LegacyMapViewModel, trip details and sub-services
        // start, the camera centres and a location source is installed. The deferred queue is
        // flushed even when the map is null.
        logger.debug("onMapReady");
        this.googleMap = googleMap;
        if (googleMap != null) {
            binding.mapView.setGoogleMap(googleMap);
            this.googleMap.setOnMapLoadedCallback(this);
            binding.mapView.setMyLocationDotVisibility(true);
            applyMapUiSettings();

            BitmapDrawable pin = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.ic_pickup_dropoff_spot, null);
            // The marker view gets the map and the bitmap height of the pickup and dropoff pin
            // drawable.
            binding.markerView.attachMap(this.googleMap, pin.getBitmap().getHeight());

            mapStyle = SeasonalConfigRepository.getInstance().getMapStyle(this);
            if (TextUtils.isEmpty(mapStyle)) {
                mapStyle = ResourceUtil.readRawResource(R.raw.map_style);
            }
            // mapStyle is a JSON array. Dropping its last character and appending a rule plus "]"
            // adds one entry: "[A]" becomes "[A,{poi.business visible}]". This needs the style
            // text to end exactly with the closing bracket.
            mapStyleWithPoi = mapStyle.substring(0, mapStyle.length() - 1) + "," +
                    "{\n" +
                    "    \"featureType\": \"poi.business\",\n" +
                    "    \"stylers\": [\n" +
                    "      {\n" +
                    "        \"visibility\": \"on\"\n" +
                    "      }\n" +
                    "    ]\n" +
                    "  }]";
            setMapStyleMode(MAP_STYLE_MODE_DEFAULT);

            // Attaching the map to LegacyMapViewModel comes before the steps below, which read its
            // GoogleMapController.
            legacyMapViewModel.attachGoogleMap(this.googleMap);
            setTripDetailsUseCaseAndListen();

            if (legacyMapViewModel.getGoogleMapController() != null) {
                legacyMapViewModel.getGoogleMapController().attachMapView(binding.mapView);
                binding.mapView.setZoomListener(legacyMapViewModel.getGoogleMapController());
            }

            // The sub-services sync uses the controller's map state holder, the polygon delegate
            // and the top map offset in pixels.
            subServicesViewModel.startSync(new SubServicesUseCase(
                    legacyMapViewModel.getGoogleMapController().getMapStateHolder(),
                    PolygonsUpdateDelegateModule.provideDelegate(),
                    getResources().getDimensionPixelOffset(R.dimen.map_offset_top)
            ));

            // Centres only after the style and controllers are in place, because this dispatches
            // MapReadyEvent to the state machine.
            centerOnStartLocation();

            // The map pulls location through this source; activate and deactivate only set and
            // clear locationChangedListener, which onLocationChanged feeds.
            this.googleMap.setLocationSource(new LocationSource() {
                @Override
                public void activate(OnLocationChangedListener onLocationChangedListener) {
                    locationChangedListener = onLocationChangedListener;
                }

                @Override
                public void deactivate() {
                    locationChangedListener = null;
                }
            });
        }

        // Runs the queued initial heartbeat now that the map and controller exist.
        deferredTaskQueue.flush();

        if (SettingsModule.getInstance().isEnabled()) {
            // Zoom levels are mirrored into zoomLevelViewModel only when the settings module is
            // enabled.
            legacyMapViewModel.getGoogleMapController().getMapStateHolder().zoomLevelLiveData.observe(this, this::onZoomLevelChanged);
        }
    }

    private void onZoomLevelChanged(Float zoomLevel) {
        zoomLevelViewModel.setZoomLevel(zoomLevel);
    }

    /**
     * Where the map opens: the rider's last known location, else the current city's default.
     */
    private LatLng getStartLocation() {
        return LatLngUtils.getCurrentLocation(LastKnownLocationProvider.getInstance(), cityInfoRepository.getDefaultLocation()).getGoogleStyleLatLng();
    }

    private void centerOnStartLocation() {
        // The two current-location extras are removed before MapReadyEvent, so
        // handleMapReadyIntent never sees them.
        getIntent().removeExtra("via.rider.activities.MapActivity.EXTRA_CURRENT_LOCATION_LAT");
        getIntent().removeExtra("via.rider.activities.MapActivity.EXTRA_CURRENT_LOCATION_LNG");
        LatLng startLocation = getStartLocation();
        logger.debug("CHECK_CURRENT_LOCATION, centerOnStartLocation() setAddressForFirstTime: " + startLocation);
        // The start location becomes the payload of MapReadyEvent, which tells the state machine
        // the map is ready.
        TripStateMachine.getInstance().dispatch(new Event.Builder(MapReadyEvent.class).setPayload(new ViaLatLng(startLocation)));
        if (legacyMapViewModel != null) {
            legacyMapViewModel.handleMapReadyIntent(getIntent());
        }
    }

    /**
     * Apply the map GoogleMap settings and general ones.
     */
    public void applyMapUiSettings() {
        if (googleMap != null) {

            // If the accessibility lookup fails, touch exploration counts as off.
            boolean isTouchExplorationEnabled = ObjectUtils.resolveOrElse(
                    this::isTouchExplorationEnabled2,
                    Boolean.FALSE);

            final UiSettings uiSettings = googleMap.getUiSettings();

            uiSettings.setCompassEnabled(true);
            uiSettings.setZoomControlsEnabled(false);
            uiSettings.setRotateGesturesEnabled(false);
            uiSettings.setMyLocationButtonEnabled(false);
            uiSettings.setTiltGesturesEnabled(false);
            // Turning all gestures off comes after the single switches, and zoom and scroll are
            // switched back on below. So rotate and tilt are always off, and zoom and scroll work
            // only without touch exploration.
            uiSettings.setAllGesturesEnabled(false);
            uiSettings.setZoomGesturesEnabled(!isTouchExplorationEnabled);
            uiSettings.setScrollGesturesEnabled(!isTouchExplorationEnabled);
            uiSettings.setMapToolbarEnabled(false);
        }
    }

    private Boolean isTouchExplorationEnabled2() {
        // Asks the system accessibility service whether touch exploration is on.
        AccessibilityManager am = (AccessibilityManager) this.getSystemService(ACCESSIBILITY_SERVICE);
        return am.isTouchExplorationEnabled();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents whose source extra is live_activity replace the activity's intent. Every
        // new intent is still checked for a proposal deeplink.
        if (intent.hasExtra("source") && Objects.equals(intent.getStringExtra("source"), "live_activity")) {
            setIntent(intent);
        }
        logger.debug("getIntent(" + getIntent());
        logger.debug("onNewIntent(" + intent + ")");
        handleProposalDeeplink(intent);
    }

    @Nullable
    private ProposalDeeplink extractProposalDeeplink(Intent intent) {
        final ProposalDeeplink proposalDeeplink;
        // The deeplink extra is removed as soon as it is read, so the same intent cannot produce
        // it a second time.
        if (intent != null && intent.hasExtra("proposal_deeplink_extra")) {
            proposalDeeplink = intent.getParcelableExtra("proposal_deeplink_extra");
            intent.removeExtra("proposal_deeplink_extra");
        } else {
            proposalDeeplink = null;
        }
        return proposalDeeplink;
    }

    private void handleProposalDeeplink(Intent intent) {
        final ProposalDeeplink deeplink = extractProposalDeeplink(intent);

        if (deeplink != null) {
            // The deeplink is wrapped twice, in ProposalDeeplinkWrapper and then in
            // DeeplinkPayload, before going to the state machine.
            TripStateMachine.getInstance().dispatch(new Event.Builder(DeeplinkReceivedEvent.class)
                    .setPayload(new DeeplinkPayload(new ProposalDeeplinkWrapper(deeplink))));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // After the framework handling, the result goes to the helper, which calls back with the
        // outcome.
        permissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResetTimerEvent(ResetTimerEvent event) {
        // A timer reset event cancels the proposal expiry timer.
        viewModelProvider.get(ProposalViewModel.class).cancelExpiryTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();

        binding.mapView.onPause();
        // The logout path reads this flag to decide between running now and waiting for resume.
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        binding.mapView.onResume();

        // The top inset is recomputed on each resume from the status bar and proposal view
        // heights.
        binding.bottomSheetLayout.setTopInset(getProposalTopInset());

        legacyMapViewModel.onScreenResume();

        // A logout requested while paused runs now. Otherwise the content update is forced only
        // when its feature flag is on.
        if (pendingLogout) {
            logOut();
        } else if (FeatureFlags.ContentUpdate.isEnabled()) {
            Leanplum.forceContentUpdate();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        binding.mapView.onSaveInstanceState(outState);
        // Clearing after the map view has written its state empties the whole bundle. So neither
        // map nor framework view state is restored on recreation.
        outState.clear();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registers with the application lifecycle on start and unregisters on stop.
        ViaRiderApplication.getInstance().getAppLifecycle().register(this);

        binding.mapView.onStart();

        // The map loads on start only when EmailIntentUtils.isMapEnabled allows it.
        if (EmailIntentUtils.isMapEnabled(this)) {
            initMapIfNeeded();
        }

        if (legacyMapViewModel != null) {
            legacyMapViewModel.onScreenStart();
        }
    }

    @Override
    protected void onStop() {
        // Unregisters before the map view stops, and super.onStop runs last.
        ViaRiderApplication.getInstance().getAppLifecycle().unregister(this);

        binding.mapView.onStop();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Both listeners are removed, the drawer callback is cleared, location updates stop and
        // accessibility is unregistered before the machine's handlers are cleared.
        tripStateMachine.unsubscribeListener(this);
        tripStateMachine.unsubscribeListener(stateChangeListener);
        binding.drawerContainer.setDrawerHeightCallback(null);

        binding.mapView.onDestroy();
        // Removes the same stored callback as stopLocationUpdates, but leaves the field set.
        LastKnownLocationProvider.getInstance().removeLocationUpdates(locationCallback);
        accessibilityVisibilityHelper.unregisterAccessibilityListener(this);

        logger.debug("[" + this.getClass().getSimpleName() + "] before clearing mStateTransitionHandlers | " + tripStateMachine.getHandlersInfo());
        tripStateMachine.clearHandlers();
        logger.debug("[" + this.getClass().getSimpleName() + "] after clearing mStateTransitionHandlers | " + tripStateMachine.getHandlersInfo());

        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLogout(LogoutEvent event) {
        logger.debug("onLogoutEvent");

        // Only the yes button acts: it turns kiosk mode off, then logs out. No does nothing.
        DialogUtils.showLogoutDialog(this, getString(R.string.logout_message),
                getString(R.string.logout_no), null, getString(R.string.logout_yes), this::onLogoutConfirmed, false);
    }

    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        KioskModeUserManager.getInstance().disable();
        logOut();
    }

    public void logOut() {
        // If the activity is not resumed, the request is stored and onResume calls logOut again.
        if (resumed) {
            pendingLogout = false;
            // LegacyMapViewModel prepares first, then the logout use case runs with true.
            legacyMapViewModel.prepareForLogout();
            LogOutUseCase.getInstance().execute(true);
        } else {
            pendingLogout = true;
        }
    }

    @Override
    public int getLayoutResId() {
        // The layout comes from DataBindingUtil in onCreate, so this returns 0.
        return 0;
    }

    @Override
    public int getToolbarId() {
        return 0;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        binding.mapView.onLowMemory();
    }

    @Override
    public void onMapLoaded() {
    }

    @Override
    public void onMapsSdkInitialized(@NonNull MapsInitializer.Renderer renderer) {
        // Only logs which renderer the SDK chose; behaviour does not change.
        switch (renderer) {
            case LATEST:
                logger.debug("The latest version of the renderer is used.");
                break;
            case LEGACY:
                logger.debug("The legacy version of the renderer is used.");
                break;
            default:
                break;
        }
    }

    @Override
    public void onStateChanged(State newState, State previousState) {
        // Record the state in the state machine
        TripStateMachine.getInstance().recordState(newState);
        // The state is recorded even when it is silent or ignored, and the method then returns
        // before any view work.
        if (newState instanceof SilentStateMarker || TripStateMachine.getInstance().isIgnoredState(newState.getClass())) {
            return;
        }
        // Entering a preschedule timeslot state from a different state validates the prescheduled
        // ride once.
        if (newState instanceof PrescheduleTimeslotState && !(previousState instanceof PrescheduleTimeslotState)) {
            new ViewModelProvider(this).get(HomePrescheduleTimeslotsViewModel.class).validatePrescheduledRide();
        }
        // Leaving the immediate-accept state resets padding after a frame and stops location
        // updates. Padding is left alone while the map is locked.
        if (previousState instanceof RequestingImmediateAcceptPrescheduleProposalState && !(newState instanceof RequestingImmediateAcceptPrescheduleProposalState) && !isPendingForAssignment()) {
            new WaitForStaleFrame(getLifecycle(), lastFrame -> onImmediateAcceptFrame(lastFrame));
            stopLocationUpdates();
        }

        // Bottom padding of the floating buttons is recomputed for every state that gets this far.
        calculateBottomHeight(newState);

        // && binds tighter than ||. So the test is an idle state with help actions hidden that is
        // not an edit, origin, destination or moving state, or else any of the four on-map or
        // after-proposal states. SetOnMapOriginState qualifies even with help actions visible. The
        // payload cast runs only for IdleState.
        if (newState instanceof IdleState && !((IdleStatePayload) newState.getPayload()).getCorePayload().isHelpSupportActionsVisible() &&
                !(newState instanceof EditIdleAddressStateInterface) &&
                !(newState instanceof SetOriginState) &&
                !(newState instanceof SetDestinationState) &&
                !(newState instanceof MapMovingStateInterface) ||
                newState instanceof SetOnMapOriginState ||
                newState instanceof SetOnMapDestinationState ||
                newState instanceof SetOriginAfterProposalState ||
                newState instanceof SetDestinationAfterProposalState) {
            new WaitForStaleFrame(getLifecycle(), lastFrame -> onIdleStateFrame(newState, previousState, lastFrame));
        }
        if (previousState instanceof IdlePublicTransportationLineDetailsInterface && !(newState instanceof IdlePublicTransportationLineDetailsInterface)) {
            // Leaving line details resets the centering button to LOCATION.
            binding.centeringButton.setButtonType(CenteringButtonType.LOCATION);
        }
    }

    private Unit onImmediateAcceptFrame(Long lastFrame) {
        // -1 means no explicit height, so padding comes only from the collected dimensions.
        updateMapPadding(null, null, -1, null);
        return null;
    }

    private Unit onIdleStateFrame(State newState, State previousState, Long lastFrame) {
        // Gives both states, so shouldRefreshCamera can force re-centring.
        updateMapPadding(newState, previousState, -1, null);
        return null;
    }

    @Deprecated
    public void requestLocationAndCenter(Object tag) {
        // With location services on, permission is requested with code 2. With them off, the
        // GPS-off click goes to the state machine.
        if (LocationUtils.isLocationServicesEnabled(this)) {
            permissionHelper.requestPermission(this, 2, this::onLocationPermissionResult, PermissionHelper.LOCATION_PERMISSIONS);
        } else {
            TripStateMachine.getInstance().dispatch(new Event.Builder(ClickIdleLocationButtonWithGpsTurnedOffEvent.class));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWaitForRideLegsReceived(WaitForRideLegsEvent event) {
        // Legs from the bus go to the wait-for-ride use case created in onCreate.
        waitForRideUseCase.onLegsReceived(event.getLegs());
    }

    private int getProposalTopInset() {
        // Status bar height plus the proposal view's height, used as the top inset and top
        // padding.
        return ActivityUtil.getStatusBarHeight(this) + binding.proposalView.getHeightForProposal();
    }

    private Dimension createTopDimension() {
        // Offset 0, tagged with the proposal view's class.
        return new Dimension(binding.proposalView.getClass(), DimensionType.TOP, getProposalTopInset(), 0);
    }

    /**
     * Depth first: nested groups are handled before this group's own children. A provider's
     * dimension of a type already seen gets the earlier size and offset added, then replaces it.
     * For example, BOTTOM 100 with offset 0 and then BOTTOM 50 with offset 8 leave BOTTOM 150 with
     * offset 8. The provider's own Dimension object is changed in place.
     */
    private void collectDimensions(ViewGroup mContainer, Map<DimensionType, Dimension> mDimensions) {
        final int count = mContainer.getChildCount();
        /*
         * Make sure that inner more nested ViewGroups are processed first
         * This is needed to allow parent ViewGroup to account its child Viewgroup dimension
         */
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                final View childView = mContainer.getChildAt(i);
                if (childView instanceof ViewGroup) {
                    collectDimensions((ViewGroup) childView, mDimensions);
                }
            }
        }
        for (int i = 0; i < count; i++) {
            //noinspection ConstantConditions
            final View view = mContainer.getChildAt(i);
            if (view instanceof DimensionProvider) {
                final List<Dimension> dimensions = ((DimensionProvider) view).getDimensions();
                if (dimensions != null) {
                    for (Dimension dimension : dimensions) {
                        if (mDimensions.containsKey(dimension.getType())) {
                            Dimension existingDimension = mDimensions.get(dimension.getType());
                            dimension.setSize(existingDimension.getSize() + dimension.getSize());
                            dimension.setOffset(existingDimension.getOffset() + dimension.getOffset());
                        }
                        mDimensions.put(dimension.getType(), dimension);
                    }
                }
            }
        }
    }

    /**
     * A height of -1 means use the collected dimensions, and a value of 0 or more overrides the
     * bottom. The top always includes the proposal inset. The bottom is capped so at least
     * map_min_height of map shows, except when the drawer is full screen. After the new padding is
     * applied, the method re-centres idle states and runs the payload's camera update.
     */
    public void updateMapPadding(@Nullable State newState, @Nullable State previousState, Integer height, @Nullable MapCameraUpdatePayload payload) {
        // States that are not idle count as in zone, through the TRUE default.
        final boolean isIdleOutOfZone = !legacyMapViewModel.getStateResult(IdleState.class, idleState -> isIdleInZone(idleState), Boolean.TRUE);
        final boolean hasHeight = height != -1;
        // An out-of-zone idle state with an explicit height and no camera payload is left
        // unchanged.
        if (isIdleOutOfZone && hasHeight && payload == null) {
            return;
        }
        final HashMap<DimensionType, Dimension> mDimensions = new HashMap<>();
        // Proposal list and requesting states skip collection, so only the explicit height and the
        // top inset apply.
        if (!(newState instanceof ProposalsListState || newState instanceof PrescheduleProposalsListState) && !(newState instanceof RequestingProposalState || newState instanceof RequestingValidatePrescheduledRideState)) {
            collectDimensions(binding.dimensionsContainer, mDimensions);
        }

        Dimension bottomDimension = mDimensions.get(DimensionType.BOTTOM);
        Dimension topDimension = mDimensions.get(DimensionType.TOP);
        if (height > -1) {
            bottomDimension = new Dimension(View.class, DimensionType.BOTTOM, height, 0);
        } else if (bottomDimension == null) {
            bottomDimension = new Dimension(View.class, DimensionType.BOTTOM, 0, 0);
        }
        if (topDimension != null) {
            // When the views report a top dimension, the proposal inset is added to it, not used
            // in its place.
            topDimension.setSize(topDimension.getSize() + createTopDimension().getSize());
        } else {
            topDimension = createTopDimension();
        }
        int inset = Resources.getSystem().getDisplayMetrics().heightPixels;
        int mapMarginSize = getResources().getDimensionPixelSize(R.dimen.map_min_height);
        // The cap uses the full screen height. For example, a 2000 px screen with top 300 and min
        // height 400 caps the bottom at 1300, so a requested 1500 becomes 1300.
        int newBottomSize = Math.min(inset - topDimension.getSize() - mapMarginSize, bottomDimension.getSize());
        if (drawerScreenNotifier.isFullScreen()) {
            newBottomSize = bottomDimension.getSize();
        }
        bottomDimension.setSize(newBottomSize);
        mDimensions.put(DimensionType.TOP, topDimension);
        mDimensions.put(DimensionType.BOTTOM, bottomDimension);

        // A full-screen drawer with zero bottom only runs the camera payload and skips the layout
        // changes.
        if (newBottomSize == 0 && drawerScreenNotifier.isFullScreen()) {
            animateMapCamera(payload);
        } else {
            RelativeLayout.LayoutParams mapContainerLayoutParams = (RelativeLayout.LayoutParams) binding.bottomContainer.getLayoutParams();
            mapContainerLayoutParams.height = bottomDimension.getSize();

            binding.bottomContainer.setLayoutParams(mapContainerLayoutParams);

            // Runs after the bottom container height is set; it may shrink the bottom dimension in
            // the map to leave room for the pin.
            adjustDimensions(mDimensions);

            final Dimension[] dims = mDimensions.values().toArray(new Dimension[0]);
            binding.idleView.setDimensions(dims);
            binding.bottomContainer.setDimensions(dims);

            // The map view reports whether the new dimensions differ from its current ones, and
            // that drives the re-centring below.
            final boolean dimensionsChanged = binding.mapView.updateDimensions(dims);

            if (newState != null)
                calculateBottomHeight(newState);

            if ((dimensionsChanged || shouldRefreshCamera(newState, previousState)) && newState != null && newState.getPayload() instanceof IdleStatePayload) {
                IdleStatePayload payload1 = (IdleStatePayload) newState.getPayload();
                LatLng currentLocation = ObjectUtils.resolveOrNull(() -> getCurrentLatLng(payload1));
                float cameraZoomLevel = payload1.getCameraZoomLevel();
                logger.debug("dimensionsChanged currentLocation: " + currentLocation + " cameraZoomLevel " + cameraZoomLevel);
                // Re-centring is skipped for SetOnMapDestinationState, for a zoom of 0 or less,
                // and for a missing location or one with a zero coordinate. It animates over 50
                // ms.
                if (!(newState instanceof SetOnMapDestinationState) && cameraZoomLevel > 0 && currentLocation != null && currentLocation.latitude != 0 && currentLocation.longitude != 0) {
                    logger.debug("dimensionsChanged moving camera newState:" + newState);
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                            .target(currentLocation)
                            .zoom(cameraZoomLevel)
                            .build()), 50, null);
                }
            }
            // The payload's camera update runs last, so it is framed with the new padding.
            animateMapCamera(payload);
        }
    }

    private static LatLng getCurrentLatLng(IdleStatePayload payload1) {
        return payload1.getCurrentMapLocation().getGoogleStyleLatLng();
    }

    /**
     * Example: container 1800, bottom 1200, top 400 leaves 200. With a pin max of 300, bottom
     * becomes 1200 + (200 - 300) = 1100, which leaves 300 for the pin.
     */
    private void adjustDimensions(Map<DimensionType, Dimension> dimensions) {
        final Dimension bottomDimension = dimensions.get(DimensionType.BOTTOM);
        final Dimension topDimension = dimensions.get(DimensionType.TOP);
        int remainingSpace = binding.mainContainer.getHeight();
        if (bottomDimension != null) {
            remainingSpace -= bottomDimension.getSize();
        }
        if (topDimension != null) {
            remainingSpace -= topDimension.getSize();
        }
        if (bottomDimension != null && remainingSpace < markerPinMaxHeight) {
            bottomDimension.setSize(bottomDimension.getSize() + (remainingSpace - markerPinMaxHeight));
        }
    }

    /**
     * Exact uses the given height. Peek uses the address view's peek height if it is zero or more.
     * Content uses the measured sheet content. Hidden pads only the location button by the given
     * height. Otherwise padding drops to 0 without animation.
     */
    private void calculateMarginHeight(BottomHeightViewAction action) {
        int margin = action.getHeight();
        if (action.isExact()) {
            setBottomPadding(margin, true);
        } else if (action.isPeekHeight()) {
            margin = binding.bottomView.getPeekHeight();
            if (margin >= 0) {
                setBottomPadding(margin, true);
            }
        } else if (action.isContentHeight()) {
            margin = binding.bottomSheet.getBottomSheetContentView().getMeasuredHeight();
            setBottomPadding(margin, true);
        } else if (action.isHidden()) {
            binding.locationButton.setPadding(margin, true);
            // In the hidden case the margin is set to 0 only for the log line.
            margin = 0;
        } else {
            margin = 0;
            setBottomPadding(margin, false);
        }

        logger.debug("calculateMarginHeight margin bottom: " + margin);
    }

    private void calculateBottomHeight(State newState) {
        int margin = 0;
        // Timetable states pad by the timetable peek. On-map and after-proposal states drop
        // padding to 0 without animation. Other idle states pad by the address view peek when it
        // is zero or more. Any other state leaves the padding as it is.
        if (newState instanceof IdlePublicTransportationTimetableInterface) {
            margin = binding.timetableBottomView.getPeekHeight();
            setBottomPadding(margin, true);
        } else if (ObjectUtils.isInstanceOfAny(newState, SetOnMapInterface.class, SetOriginAfterProposalState.class, SetDestinationAfterProposalState.class, SetOriginLastKnownLocationState.class)) {
            setBottomPadding(0, false);
        } else if (newState instanceof IdleState) {
            margin = binding.bottomView.getPeekHeight();
            if (margin >= 0) {
                setBottomPadding(margin, true);
            }
        }

        logger.debug("calculateHeight margin bottom: " + margin);
    }

    private void setBottomPadding(int heightPadding, boolean animatePaddingChange) {
        // The centering button, location button and ticket toggle always get the same bottom
        // padding.
        binding.centeringButton.setPadding(heightPadding, animatePaddingChange);
        binding.locationButton.setPadding(heightPadding, animatePaddingChange);
        binding.ticketToggleView.setPadding(heightPadding, animatePaddingChange);
    }

    private void showRouteToLocation(LatLng location) {
        // Sets the button to ROUTE, so the next press shows the overview, then frames the stored
        // line polylines plus the rider's location.
        binding.centeringButton.setButtonType(CenteringButtonType.ROUTE);
        GetLineInfoResponse getLineInfoResponse = RepositoriesContainer.getInstance().getGetLineInfoResponseRepository().getGetLineInfoResponse();
        List<ViaLatLng> polylines = ObjectUtils.resolveOrNull(() -> getLinePolylines(getLineInfoResponse));
        updateBookingMarkers(polylines, location);
    }

    private void showRouteOverview() {
        // A null location frames only the line, and the button then goes back to LOCATION.
        showRouteToLocation(null);
        binding.centeringButton.setButtonType(CenteringButtonType.LOCATION);
    }

    private static List getLinePolylines(GetLineInfoResponse getLineInfoResponse) {
        return getLineInfoResponse.getPolylines();
    }

    private void updateBookingMarkers(@Nullable List<ViaLatLng> overviewPolylinePoints, @Nullable LatLng lastPoint) {
        final BookingMarkersViewModel bookingMarkersViewModel = binding.getBookingMarkersLiveData().getValue();
        // Does nothing until the booking markers view model is bound. Null polylines or a null
        // point are left out of the framed list.
        if (bookingMarkersViewModel != null) {
            List<ViaLatLng> markers = new ArrayList<>();
            if (overviewPolylinePoints != null) {
                markers.addAll(overviewPolylinePoints);
            }
            if (lastPoint != null) {
                markers.add(ViaLatLng.fromGoogle(lastPoint));
            }
            bookingMarkersViewModel.fitCameraToPoints(markers);
        }
    }

    /**
     * A null payload or a missing map does nothing. A null duration animates at the default speed.
     * A zero duration moves instantly with no callback, so no finish or cancel event fires. Any
     * other duration animates for that many milliseconds.
     */
    public void animateMapCamera(@Nullable MapCameraUpdatePayload payload) {
        if (payload != null && googleMap != null) {
            final GoogleMap.CancelableCallback callback = new GoogleMap.CancelableCallback() {
                @Override
                public void onCancel() {
                    // On cancel or finish, the map view camera is reset and the event is
                    // dispatched, but only when the payload defines that event.
                    if (payload.getOnCancelEvent() != null) {
                        binding.mapView.resetCamera();
                        tripStateMachine.dispatch(payload.getOnCancelEvent());
                    }
                }

                @Override
                public void onFinish() {
                    if (payload.getOnFinishEvent() != null) {
                        binding.mapView.resetCamera();
                        tripStateMachine.dispatch(payload.getOnFinishEvent());
                    }
                }
            };

            if (payload.getDuration() == null) {
                googleMap.animateCamera(payload.getCameraUpdate(), callback);
            } else if (payload.getDuration() == 0) {
                googleMap.moveCamera(payload.getCameraUpdate());
            } else {
                googleMap.animateCamera(payload.getCameraUpdate(), payload.getDuration(), callback);
            }
        }
    }

    public boolean isMapInteractive() {
        // False before LegacyMapViewModel is bound and while the map is locked.
        return legacyMapViewModel != null && !legacyMapViewModel.isMapLocked();
    }

    private Unit onCameraUpdateFrame(ViewAction viewAction, State newState, boolean isFullCameraReset, Long lastFrame) {
        MapCameraUpdatePayload payload = (MapCameraUpdatePayload) viewAction.getPayload();
        // Set the map padding
        updateMapPadding(newState, null, -1, payload);
        viewAction.markConsumed();

        // Request the current location again after a full camera reset
        if (isFullCameraReset) {
            // After a full reload, the origin is sent again as a current-location click. Nothing
            // is sent when the payload or origin is null.
            final IdleStatePayload idleStatePayload = (IdleStatePayload) newState.getPayload();
            if (idleStatePayload != null && idleStatePayload.getOriginLatLng() != null) {
                tripStateMachine.dispatch(new Event.Builder(ClickIdleCurrentLocationButtonEvent.class)
                        .setPayload(idleStatePayload.getOriginLatLng()));
            }
        }
        return null;
    }

    private void handleDeeplinkPage() {
        // A non-empty page extra is turned into an intent, together with the promo code,
        // subscription id, campaign and feature flags. The page, promo code and subscription id
        // extras are removed whether or not an intent was built; the campaign extra stays.
        final String page = getIntent().getStringExtra("page");
        if (!TextUtils.isEmpty(page)) {

            final Intent intent = new DeeplinkUtil().build(this, page,
                    getIntent().getStringExtra("promo_code"),
                    getIntent().getStringExtra("purchase_subscription_id"),
                    getIntent().getStringExtra("~campaign"),
                    FeatureFlags.Billing.isEnabled(),
                    localRiderConfigurationRepository.isInboxEnabled(),
                    localFeatureToggleRepository.allowPreschedulingRides());
            if (intent != null) {
                isStarted = true;
                startActivityWithSlide(intent);
            }
            getIntent().removeExtra("page");
            getIntent().removeExtra("promo_code");
            getIntent().removeExtra("purchase_subscription_id");
        }
    }

    private static Boolean isIdleInZone(IdleState<?> idleState) {
        // Used as the mapper in updateMapPadding's in-zone check.
        return idleState.getPayload().isInZone();
    }

    private void applyInitialHeartBeat(HeartBeatResponse heartBeatResponse) {
        // Applies the heartbeat with the flag true. It runs from the deferred queue, so the map is
        // ready.
        legacyMapViewModel.applyHeartbeat(heartBeatResponse, true);
    }

    private void handleAnnouncementIntent(@NonNull Intent intent, @NonNull LegacyMapViewModel mapViewModel) {
        // Only the first matching extra is handled on each call. The email verification
        // announcement comes before the welcome message, and both need the welcome message not yet
        // shown. The message to the rider needs no such check.
        if (intent.hasExtra("via.rider.activities.MapActivity.EMAIL_VERIFICATION_ANNOUNCEMENT_EXTRA") && !credentialsRepository.isWelcomeMessageShown()) {
            mapViewModel.setEmailVerificationAnnouncement(Optional.of((Announcement) intent.getSerializableExtra("via.rider.activities.MapActivity.EMAIL_VERIFICATION_ANNOUNCEMENT_EXTRA")));
            intent.removeExtra("via.rider.activities.MapActivity.EMAIL_VERIFICATION_ANNOUNCEMENT_EXTRA");
        } else if (intent.hasExtra("via.rider.activities.MapActivity.WELCOME_MESSAGE_EXTRA") && !credentialsRepository.isWelcomeMessageShown()) {
            mapViewModel.setWelcomeMessage(Optional.of(intent.getStringExtra("via.rider.activities.MapActivity.WELCOME_MESSAGE_EXTRA")));
            intent.removeExtra("via.rider.activities.MapActivity.WELCOME_MESSAGE_EXTRA");
        } else if (intent.hasExtra("via.rider.activities.MapActivity.MESSAGE_TO_RIDER_EXTRA")) {
            mapViewModel.setMessageToRider(Optional.of(intent.getStringExtra("via.rider.activities.MapActivity.MESSAGE_TO_RIDER_EXTRA")));
            intent.removeExtra("via.rider.activities.MapActivity.MESSAGE_TO_RIDER_EXTRA");
        }
    }

    private void handleWavIntent(@NonNull Intent intent, @NonNull LegacyMapViewModel mapViewModel) {
        // Called from onCreate with getIntent(), so the presence checks and the reads and removals
        // use the same intent. Each WAV extra is handled on its own.
        if (getIntent().hasExtra("via.rider.activities.MapActivity.WAV_MESSAGE_EXTRA")) {
            mapViewModel.setWavMessage(Optional.of(intent.getStringExtra("via.rider.activities.MapActivity.WAV_MESSAGE_EXTRA")));
            intent.removeExtra("via.rider.activities.MapActivity.WAV_MESSAGE_EXTRA");
        }
        if (getIntent().hasExtra("via.rider.activities.MapActivity.WAV_APP_PACKAGE_EXTRA")) {
            mapViewModel.setWavAppPackage(Optional.of(intent.getStringExtra("via.rider.activities.MapActivity.WAV_APP_PACKAGE_EXTRA")));
            intent.removeExtra("via.rider.activities.MapActivity.WAV_APP_PACKAGE_EXTRA");
        }
        if (getIntent().hasExtra("via.rider.activities.MapActivity.WAV_APP_WEB_URL_EXTRA")) {
            mapViewModel.setWavAppWebUrl(Optional.of(intent.getStringExtra("via.rider.activities.MapActivity.WAV_APP_WEB_URL_EXTRA")));
            intent.removeExtra("via.rider.activities.MapActivity.WAV_APP_WEB_URL_EXTRA");
        }
    }

    private void handleProfileDeeplink(@NonNull Intent intent, @NonNull LegacyMapViewModel mapViewModel) {
        // A profile deeplink is handed over wrapped in Optional and removed from the intent.
        if (getIntent().hasExtra("profile_deeplink_extra")) {
            mapViewModel.setProfileDeeplink(Optional.of((ProfileDeeplink) intent.getParcelableExtra("profile_deeplink_extra")));
            intent.removeExtra("profile_deeplink_extra");
        }
    }

    private void checkConnectivityThen(@NonNull ActionCallback<Boolean> callback, View view) {
        // When offline, the view's clicks are off while the dialog shows. Dismissing it turns them
        // back on and calls back with false, and callers that check the flag then do nothing. When
        // online, the callback gets true at once.
        if (!ConnectivityUtils.isConnected(this)) {
            if (view != null) {
                view.setClickable(false);
            }
            DialogUtils.showConnectivityDialog(this, (dialog, which) -> onConnectivityDismissed(view, callback, dialog, which));
        } else {
            callback.call(Boolean.TRUE);
        }
    }

    private static void onConnectivityDismissed(View view, ActionCallback callback, DialogInterface dialog, int which) {
        if (view != null) {
            view.setClickable(true);
        }
        callback.call(Boolean.FALSE);
    }

    private void handleApiError(APIError error) {
        // Null errors are ignored; others go to LegacyMapViewModel with no request attached.
        if (error == null) return;
        legacyMapViewModel.onApiError(null, error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSynchronizeCityCompleteAfterSubServicesChangedEvent(SubServicesSyncedEvent event) {
        // Synced sub-services are treated as a city change: extras, session and city data are
        // reset.
        onCityChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPaymentMethodClick(PaymentMethodClickEvent event) {
        // Opens payment methods from the event's source, over the overlay view.
        ProfileUtils.openPaymentMethods(this, event.getSource(), false, binding.overlayView);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateMapPaddingEvent(MapPaddingEvent event) {
        // The event's height and payload go to updateMapPadding with no states, so no re-centring
        // happens.
        if (event != null)
            updateMapPadding(null, null, event.getHeight(), event.getPayload());
    }

    private void setTripDetailsUseCaseAndListen() {
        // Built in onMapReady after attachGoogleMap, because the use case takes the map
        // controller. The provider returns the same TripDetailsViewModel that bindViewModels
        // stored.
        final TripDetailsUseCase tripDetailsUseCase = new TripDetailsUseCase(
                legacyMapViewModel.getGoogleMapController(),
                legacyMapViewModel.getLocationProvider(),
                legacyMapViewModel.getRideDetailsRepository(),
                vanRouteUseCase
        );
        final TripDetailsViewModel tripDetailsViewModel = viewModelProvider.get(TripDetailsViewModel.class);
        tripDetailsViewModel.setTripDetailsUseCase(tripDetailsUseCase);
        observeTripDetails(tripDetailsUseCase);
        MapActivityExtKt.listenToBoarded(this, tripDetailsUseCase);
    }

    private void observeTripDetails(TripDetailsUseCase useCase) {
        // Feedback sending toggles the loading view, API errors go to handleApiError, and rate
        // results drive the feedback dialog.
        feedbackViewModel.getSending().observe(this, this::onFeedbackSendingChanged);
        feedbackViewModel.getApiError().observe(this, this::handleApiError);
        feedbackViewModel.getRateResults().observe(this, results -> onTripDetailsResult(useCase, results));
    }

    private void onFeedbackSendingChanged(Boolean sending) {
        if (sending) {
            legacyMapViewModel.showLoading();
        } else {
            legacyMapViewModel.hideLoading();
        }
    }

    private void onTripDetailsResult(TripDetailsUseCase tripDetailsUseCase, Pair<PostRideDataResponse, RideFeedbackParcel> pair) {
        // A null result dismisses the feedback dialog. A result runs the trip details use case,
        // then shows the dialog with the ride id, both halves of the pair and the location
        // button's icon state.
        if (pair == null) {
            feedbackDialogManager.dismissFeedbackDialog();
        } else {
            legacyMapViewModel.getGoogleMapController();
            tripDetailsUseCase.execute();

            feedbackDialogManager.showFeedbackDialog(legacyMapViewModel.getRideId(), feedbackViewModel,
                    pair.getFirst(),
                    pair.getSecond(),
                    binding.locationButton.getIconStateForMParticle());
        }
    }

    private void onDrawerScreenChanged(DrawerScreen drawerScreen) {
        // Only a closed drawer resets padding, with no explicit height and no camera payload.
        if (drawerScreen instanceof DrawerScreen.Closed) {
            updateMapPadding(null, null, -1, null);
        }
    }
}
