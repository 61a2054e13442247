/*
 * Holds typed references to the home map screen's views, from the drawer and map to the bottom
 * sheets, the proposal buttons and two lazily inflated stubs. It also keeps the screen's view
 * models, mostly as LiveData holders. Eight of the twelve setters only store their model. The
 * idle, addresses, floating-pin and toolbar setters also push it into the matching view, and the
 * floating-pin setter additionally wires a click listener and a lifecycle-bound observer. No
 * expressions are bound, so rebinding applies nothing; views change only through these setters or
 * direct calls.
 */
package via.rider.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.ViewStubProxy;
import androidx.lifecycle.MutableLiveData;
import com.ridewithvia.lou.saintlouis.R;
import via.rider.components.BottomSheetLayout;
import via.rider.components.BottomSheetView;
import via.rider.components.CardStateView;
import via.rider.components.CenteringButton;
import via.rider.components.LocationButton;
import via.rider.components.RideStatusView;
import via.rider.components.ViaDrawerLayout;
import via.rider.components.booking.BookingBannerView;
import via.rider.components.booking.ProposalButtonsView;
import via.rider.components.components.AddressBottomView;
import via.rider.components.components.BottomContainerView;
import via.rider.components.components.CustomMapView;
import via.rider.components.components.IdleView;
import via.rider.components.components.ToolbarViewNew;
import via.rider.components.components.timetable.PublicTransportTimetableBottomView;
import via.rider.components.map.MarkerView;
import via.rider.components.ticket.TicketToggleView;
import via.rider.features.common.drawer.DrawerContainerView;
import via.rider.features.subservices.SubServicesViewModel;
import via.rider.viewmodel.AddressesViewModel;
import via.rider.viewmodel.BookingMarkersViewModel;
import via.rider.viewmodel.BookingStateViewModel;
import via.rider.viewmodel.FloatingPinViewModel;
import via.rider.viewmodel.IdleViewModel;
import via.rider.viewmodel.InfoViewsViewModel;
import via.rider.viewmodel.PrescheduleViewModel;
import via.rider.viewmodel.ProposalViewModel;
import via.rider.viewmodel.ScheduleViewModel;
import via.rider.viewmodel.ToolbarViewModel;
import via.rider.viewmodel.TripGlobalViewModel;

public class MapActivityBinding extends ViewDataBinding {
    @NonNull
    public final ViaDrawerLayout drawerLayout;

    @NonNull
    public final RelativeLayout mainContainer;

    @NonNull
    public final RelativeLayout dimensionsContainer;

    @NonNull
    public final CustomMapView mapView;

    @NonNull
    public final MarkerView markerView;

    @NonNull
    public final ToolbarViewNew proposalView;

    @NonNull
    public final IdleView idleView;

    @NonNull
    public final RideStatusView rideStatusView;

    @NonNull
    public final BookingBannerView bookingBannerView;

    @NonNull
    public final FrameLayout cardStateContainer;

    @NonNull
    public final CardStateView cardStateView;

    @NonNull
    public final BottomContainerView bottomContainer;

    @NonNull
    public final CenteringButton centeringButton;

    @NonNull
    public final LocationButton locationButton;

    @NonNull
    public final TicketToggleView ticketToggleView;

    @NonNull
    public final AddressBottomView bottomView;

    @NonNull
    public final PublicTransportTimetableBottomView timetableBottomView;

    @NonNull
    public final BottomSheetLayout bottomSheetLayout;

    @NonNull
    public final BottomSheetView bottomSheet;

    @NonNull
    public final LinearLayout proposalButtons;

    @NonNull
    public final ProposalButtonsView proposalButtonsView;

    /**
     * ViewStubProxy wraps the stub so the bottom panel is inflated only on demand. Until then, its
     * root is null and only the stub is reachable.
     */
    @NonNull
    public final ViewStubProxy bottomPanel;

    @NonNull
    public final ViewStubProxy legacyBookingStub;

    @NonNull
    public final DrawerContainerView drawerContainer;

    @NonNull
    public final View overlayView;

    @NonNull
    public final ListView menuList;

    /**
     * Each view-model field is null until its setter runs, and the getters return it as stored, so
     * callers must expect null.
     */
    @Nullable
    private MutableLiveData<IdleViewModel> mIdleViewModel;

    @Nullable
    private MutableLiveData<InfoViewsViewModel> mInfoViewsViewModel;

    @Nullable
    private MutableLiveData<ScheduleViewModel> mScheduleViewModel;

    @Nullable
    private MutableLiveData<ProposalViewModel> mProposalViewModel;

    @Nullable
    private MutableLiveData<PrescheduleViewModel> mPrescheduleViewModel;

    @Nullable
    private MutableLiveData<BookingMarkersViewModel> mBookingMarkersViewModel;

    /**
     * Unlike its neighbours, this model is held directly, not inside a LiveData.
     */
    @Nullable
    private SubServicesViewModel mSubServicesViewModel;

    @Nullable
    private MutableLiveData<AddressesViewModel> mAddressesViewModel;

    @Nullable
    private MutableLiveData<FloatingPinViewModel> mFloatingPinViewModel;

    @Nullable
    private MutableLiveData<BookingStateViewModel> mBookingStateViewModel;

    @Nullable
    private MutableLiveData<ToolbarViewModel> mToolbarViewModel;

    @Nullable
    private MutableLiveData<TripGlobalViewModel> mTripGlobalViewModel;

    public MapActivityBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Zero observable fields: view-model changes reach views only through the setters' own
        // wiring, never through onFieldChange.
        super(bindingComponent, root, 0);
        this.drawerLayout = root.findViewById(R.id.drawerLayout);
        this.mainContainer = root.findViewById(R.id.mainContainer);
        this.dimensionsContainer = root.findViewById(R.id.dimensionsContainer);
        this.mapView = root.findViewById(R.id.mapView);
        this.markerView = root.findViewById(R.id.markerView);
        this.proposalView = root.findViewById(R.id.proposalView);
        this.idleView = root.findViewById(R.id.idleView);
        this.rideStatusView = root.findViewById(R.id.rideStatusView);
        this.bookingBannerView = root.findViewById(R.id.bookingBannerView);
        this.cardStateContainer = root.findViewById(R.id.cardStateContainer);
        this.cardStateView = root.findViewById(R.id.cardStateView);
        this.bottomContainer = root.findViewById(R.id.bottomContainer);
        this.centeringButton = root.findViewById(R.id.centeringButton);
        this.locationButton = root.findViewById(R.id.locationButton);
        this.ticketToggleView = root.findViewById(R.id.ticketToggleView);
        this.bottomView = root.findViewById(R.id.bottomView);
        this.timetableBottomView = root.findViewById(R.id.timetableBottomView);
        this.bottomSheetLayout = root.findViewById(R.id.bottomSheetLayout);
        this.bottomSheet = root.findViewById(R.id.bottomSheet);
        this.proposalButtons = root.findViewById(R.id.proposalButtons);
        this.proposalButtonsView = root.findViewById(R.id.proposalButtonsView);
        // The stub is wrapped first and then linked with setContainingBinding, so that when it
        // inflates, the inner layout is bound with this binding's component.
        this.bottomPanel = new ViewStubProxy(root.findViewById(R.id.bottomPanel));
        this.bottomPanel.setContainingBinding(this);
        // Same handling for the legacy booking stub; it stays uninflated until its ViewStub is
        // inflated.
        this.legacyBookingStub = new ViewStubProxy(root.findViewById(R.id.legacyBookingStub));
        this.legacyBookingStub.setContainingBinding(this);
        this.drawerContainer = root.findViewById(R.id.drawerContainer);
        this.overlayView = root.findViewById(R.id.overlayView);
        this.menuList = root.findViewById(R.id.menuList);
        // Tagging the root makes DataBindingUtil.getBinding(root) return this binding;
        // invalidateAll then schedules a rebind with nothing to apply.
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Like the layout's {@code app:viewModel="@{idleViewModel}"}, the timetable sheet gets the idle
     * view model.
     */
    public void setIdleViewModel(@Nullable MutableLiveData<IdleViewModel> idleViewModel) {
        // Stored before the null check, so passing null clears what getIdleLiveData returns but
        // leaves the timetable sheet holding the earlier model.
        this.mIdleViewModel = idleViewModel;
        if (idleViewModel != null) {
            timetableBottomView.setViewModel(idleViewModel);
        }
    }

    @Nullable
    public MutableLiveData<IdleViewModel> getIdleLiveData() {
        // Returns the holder last passed to setIdleViewModel, or null before any call.
        return mIdleViewModel;
    }

    public void setInfoViewsViewModel(@Nullable MutableLiveData<InfoViewsViewModel> infoViewsViewModel) {
        this.mInfoViewsViewModel = infoViewsViewModel;
    }

    public void setScheduleViewModel(@Nullable MutableLiveData<ScheduleViewModel> scheduleViewModel) {
        this.mScheduleViewModel = scheduleViewModel;
    }

    public void setProposalViewModel(@Nullable MutableLiveData<ProposalViewModel> proposalViewModel) {
        this.mProposalViewModel = proposalViewModel;
    }

    public void setPrescheduleViewModel(@Nullable MutableLiveData<PrescheduleViewModel> prescheduleViewModel) {
        this.mPrescheduleViewModel = prescheduleViewModel;
    }

    public void setBookingMarkersViewModel(@Nullable MutableLiveData<BookingMarkersViewModel> bookingMarkersViewModel) {
        this.mBookingMarkersViewModel = bookingMarkersViewModel;
    }

    @Nullable
    public MutableLiveData<BookingMarkersViewModel> getBookingMarkersLiveData() {
        // Returns the stored holder unchanged; no view in this binding reads it.
        return mBookingMarkersViewModel;
    }

    public void setSubServicesViewModel(@Nullable SubServicesViewModel subServicesViewModel) {
        this.mSubServicesViewModel = subServicesViewModel;
    }

    /**
     * The address sheet's pickup and drop-off panel gets the addresses view model.
     */
    public void setAddressesViewModel(@Nullable MutableLiveData<AddressesViewModel> addressesViewModel) {
        this.mAddressesViewModel = addressesViewModel;
        if (addressesViewModel != null) {
            // As with the idle model, null is stored but does not detach the earlier model from
            // the bottom view.
            bottomView.setAddressesViewModel(addressesViewModel);
        }
    }

    @Nullable
    public MutableLiveData<AddressesViewModel> getAddressesLiveData() {
        return mAddressesViewModel;
    }

    /**
     * The pin's address bubble (the marker view above the pin) shows the pin's address while the pin
     * is shown; tapping it edits that address.
     */
    public void setFloatingPinViewModel(@Nullable MutableLiveData<FloatingPinViewModel> floatingPinViewModel) {
        // The holder must already contain a FloatingPinViewModel. Its value is read once here, so
        // a later setValue on the holder moves neither the click listener nor the observer to the
        // new model.
        this.mFloatingPinViewModel = floatingPinViewModel;
        if (floatingPinViewModel != null) {
            FloatingPinViewModel viewModel = floatingPinViewModel.getValue();
            markerView.setOnClickListener(viewModel::onClickAddressBubble);
            // observe binds to getLifecycleOwner(), so setLifecycleOwner must be called on this
            // binding first. The observer stops with that owner, and each call to this setter adds
            // another observer. The address text is read at each visibility change, not when the
            // address changes. For example, View.VISIBLE shows the current getAddressText(), while
            // GONE, INVISIBLE or null pass null and hide the label.
            viewModel.getPinVisibilityData().observe(getLifecycleOwner(), visibility ->
                    markerView.showLabel(visibility != null && visibility == View.VISIBLE ? viewModel.getAddressText() : null));
        }
    }

    public void setBookingStateViewModel(@Nullable MutableLiveData<BookingStateViewModel> bookingStateViewModel) {
        this.mBookingStateViewModel = bookingStateViewModel;
    }

    @Nullable
    public MutableLiveData<BookingStateViewModel> getBookingStateLiveData() {
        return mBookingStateViewModel;
    }

    /**
     * The toolbar gets the toolbar view model.
     */
    public void setToolbarViewModel(@Nullable MutableLiveData<ToolbarViewModel> toolbarViewModel) {
        // The toolbar view here is the proposalView field; null is stored without clearing the
        // model already handed to it.
        this.mToolbarViewModel = toolbarViewModel;
        if (toolbarViewModel != null) {
            proposalView.setViewModel(toolbarViewModel);
        }
    }

    public void setTripGlobalViewModel(@Nullable MutableLiveData<TripGlobalViewModel> tripGlobalViewModel) {
        this.mTripGlobalViewModel = tripGlobalViewModel;
    }

    @NonNull
    public static MapActivityBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return ViewDataBinding.<MapActivityBinding>inflateInternal(inflater, R.layout.activity_map, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static MapActivityBinding inflate(@NonNull LayoutInflater inflater) {
        return ViewDataBinding.<MapActivityBinding>inflateInternal(inflater, R.layout.activity_map, null, false, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static MapActivityBinding bind(@NonNull View view) {
        // Wraps an already inflated map layout in a new binding, running every lookup and stub
        // wrap again; setters called on an earlier binding are not carried over.
        return (MapActivityBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view, R.layout.activity_map);
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Always false, so nothing waits for executePendingBindings; view-model wiring happens
        // synchronously inside the setters.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // The variable-id path is not supported: it returns false for every id, so view models
        // must be set through the typed setters.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
