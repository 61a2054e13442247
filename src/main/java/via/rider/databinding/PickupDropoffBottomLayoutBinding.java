/*
 * Connects the pickup and drop-off bottom sheet's views to an AddressesViewModel held in a
 * MutableLiveData. The constructor looks up every view, then attaches two text watchers to the
 * address fields and seven click listeners, each unwrapping the holder's value when its event
 * fires and doing nothing while it is missing. executeBindings pulls titles, address texts, button
 * visibilities and the email banner state from that same value, guarded by a dirty flag that
 * invalidateAll sets and executeBindings clears. Until setAddressesViewModel supplies a holder
 * with a value, typing and clicks reach nothing and rebinds change no view.
 */
package via.rider.databinding;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;
import com.ridewithvia.lou.saintlouis.R;
import via.rider.components.CustomEditText;
import via.rider.components.components.ReadOnlyAddressView;
import via.rider.components.components.select_location_date_cta.SelectLocationAndDateContainerView;
import via.rider.features.subservices.SubServicesViewModel;
import via.rider.statemachine.states.interfaces.EditIdleAddressStateInterface;
import via.rider.viewmodel.AddressesViewModel;

public class PickupDropoffBottomLayoutBinding extends ViewDataBinding {
    @NonNull
    public final LinearLayout llPickupDropoffMain;

    @NonNull
    public final View topBar;

    @NonNull
    public final ImageView ivBottomSheetStateArrowButton;

    @NonNull
    public final LinearLayout llCollapsedTop;

    @NonNull
    public final TextView tvOriginTitle;

    @NonNull
    public final ImageView ivOriginOutOfZone;

    @NonNull
    public final TextView tvOriginOutOfZone;

    @NonNull
    public final LinearLayout readOnlyContainer;

    @NonNull
    public final ReadOnlyAddressView readOnlyOriginAddress;

    @NonNull
    public final ReadOnlyAddressView readOnlyDestinationAddress;

    @NonNull
    public final FrameLayout subServiceSelector;

    @NonNull
    public final SelectLocationAndDateContainerView dateAndPassengersContainerView;

    @NonNull
    public final LinearLayout infoContainer;

    @NonNull
    public final TextView tvEmailVerificationTitle;

    @NonNull
    public final ImageView ivRefreshEmailVerification;

    @NonNull
    public final ImageView ivCollapseAddressView;

    @NonNull
    public final LinearLayout upperAddressContainer;

    @NonNull
    public final RelativeLayout rlDescribeOrigin;

    @NonNull
    public final CustomEditText tvOriginInputText;

    @NonNull
    public final ImageView ivClearOriginAddressInput;

    @NonNull
    public final LinearLayout lowerAddressContainer;

    @NonNull
    public final RelativeLayout rlDescribeDestination;

    @NonNull
    public final CustomEditText tvDestinationInputText;

    @NonNull
    public final ImageView ivClearDestinationAddressInput;

    @NonNull
    public final ImageView ivSwapArrow;

    @NonNull
    public final LinearLayout llSetOnMap;

    @NonNull
    public final Button originConfirmButton;

    @NonNull
    public final LinearLayout ctaContainer;

    @NonNull
    public final RecyclerView rvAddressSuggestions;

    @NonNull
    public final LinearLayout footerContainer;

    @NonNull
    public final LinearLayout bottomContainer;

    /**
     * Unwrapped with getValue() at the moment each listener or executeBindings runs, never
     * observed. Replacing the holder, or the value inside it, therefore redirects later events
     * without re-attaching any listener.
     */
    @Nullable
    private MutableLiveData<AddressesViewModel> mAddressesViewModel;

    @Nullable
    private Object mDateAndPassengersModel;

    @Nullable
    private SubServicesViewModel mSubServicesViewModel;

    /**
     * All views must be assigned before the listeners below are attached; otherwise
     * tvOriginInputText.addTextChangedListener would run on a field that is still null.
     */
    public PickupDropoffBottomLayoutBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        this.llPickupDropoffMain = root.findViewById(R.id.llPickupDropoffMain);
        this.topBar = root.findViewById(R.id.topBar);
        this.ivBottomSheetStateArrowButton = root.findViewById(R.id.ivBottomSheetStateArrowButton);
        this.llCollapsedTop = root.findViewById(R.id.llCollapsedTop);
        this.tvOriginTitle = root.findViewById(R.id.tvOriginTitle);
        this.ivOriginOutOfZone = root.findViewById(R.id.ivOriginOutOfZone);
        this.tvOriginOutOfZone = root.findViewById(R.id.tvOriginOutOfZone);
        this.readOnlyContainer = root.findViewById(R.id.readOnlyContainer);
        this.readOnlyOriginAddress = root.findViewById(R.id.readOnlyOriginAddress);
        this.readOnlyDestinationAddress = root.findViewById(R.id.readOnlyDestinationAddress);
        this.subServiceSelector = root.findViewById(R.id.subServiceSelector);
        this.dateAndPassengersContainerView = root.findViewById(R.id.dateAndPassengersContainerView);
        this.infoContainer = root.findViewById(R.id.infoContainer);
        this.tvEmailVerificationTitle = root.findViewById(R.id.tvEmailVerificationTitle);
        this.ivRefreshEmailVerification = root.findViewById(R.id.ivRefreshEmailVerification);
        this.ivCollapseAddressView = root.findViewById(R.id.ivCollapseAddressView);
        this.upperAddressContainer = root.findViewById(R.id.upperAddressContainer);
        this.rlDescribeOrigin = root.findViewById(R.id.rlDescribeOrigin);
        this.tvOriginInputText = root.findViewById(R.id.tvOriginInputText);
        this.ivClearOriginAddressInput = root.findViewById(R.id.ivClearOriginAddressInput);
        this.lowerAddressContainer = root.findViewById(R.id.lowerAddressContainer);
        this.rlDescribeDestination = root.findViewById(R.id.rlDescribeDestination);
        this.tvDestinationInputText = root.findViewById(R.id.tvDestinationInputText);
        this.ivClearDestinationAddressInput = root.findViewById(R.id.ivClearDestinationAddressInput);
        this.ivSwapArrow = root.findViewById(R.id.ivSwapArrow);
        this.llSetOnMap = root.findViewById(R.id.llSetOnMap);
        this.originConfirmButton = root.findViewById(R.id.originConfirmButton);
        this.ctaContainer = root.findViewById(R.id.ctaContainer);
        this.rvAddressSuggestions = root.findViewById(R.id.rvAddressSuggestions);
        this.footerContainer = root.findViewById(R.id.footerContainer);
        this.bottomContainer = root.findViewById(R.id.bottomContainer);
        setRootTag(root);
        // The layout's onTextChanged bindings: typing in an address field reaches the view model.
        tvOriginInputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // The watcher's arguments pass through unchanged. For example, typing "n" at the
                // end of "Mai" arrives as start 3, before 0, count 1.
                AddressesViewModel viewModel = mAddressesViewModel == null ? null : mAddressesViewModel.getValue();
                if (viewModel != null) viewModel.onOriginAddressTextChanged(text, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        });
        tvDestinationInputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // The destination watcher mirrors the origin watcher. Only onTextChanged forwards
                // anything; the before and after callbacks are left empty.
                AddressesViewModel viewModel = mAddressesViewModel == null ? null : mAddressesViewModel.getValue();
                if (viewModel != null) viewModel.onDestinationAddressTextChanged(text, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        });
        // The layout's onClick bindings: "set on map", Confirm, swap, clear and collapse reach the view model.
        llSetOnMap.setOnClickListener(view -> {
            // Each click handler passes the clicked view to its own view model method and is
            // ignored while the holder or its value is null.
            AddressesViewModel viewModel = mAddressesViewModel == null ? null : mAddressesViewModel.getValue();
            if (viewModel != null) viewModel.onSetOnMapClick(view);
        });
        originConfirmButton.setOnClickListener(view -> {
            AddressesViewModel viewModel = mAddressesViewModel == null ? null : mAddressesViewModel.getValue();
            if (viewModel != null) viewModel.onOriginConfirmClick(view);
        });
        ivSwapArrow.setOnClickListener(view -> {
            AddressesViewModel viewModel = mAddressesViewModel == null ? null : mAddressesViewModel.getValue();
            // The swap handler is the only one here that affects both address fields. The fields'
            // new texts reach the screen only through a later executeBindings.
            if (viewModel != null) viewModel.onSwapOriginAndDestinationClick(view);
        });
        ivClearOriginAddressInput.setOnClickListener(view -> {
            AddressesViewModel viewModel = mAddressesViewModel == null ? null : mAddressesViewModel.getValue();
            if (viewModel != null) viewModel.onClearOriginAddressInputClick(view);
        });
        ivClearDestinationAddressInput.setOnClickListener(view -> {
            AddressesViewModel viewModel = mAddressesViewModel == null ? null : mAddressesViewModel.getValue();
            if (viewModel != null) viewModel.onClearDestinationAddressInputClick(view);
        });
        ivCollapseAddressView.setOnClickListener(view -> {
            AddressesViewModel viewModel = mAddressesViewModel == null ? null : mAddressesViewModel.getValue();
            if (viewModel != null) viewModel.onCollapseAddressViewClick(view);
        });
        // The email banner's refresh.
        ivRefreshEmailVerification.setOnClickListener(view -> {
            AddressesViewModel viewModel = mAddressesViewModel == null ? null : mAddressesViewModel.getValue();
            if (viewModel != null) viewModel.onRefreshEmailVerificationClick(view);
        });
        // Requested last, so the first executeBindings runs with every listener attached. If no
        // holder has been set by then, that pass only clears dirty and returns.
        invalidateAll();
    }

    /**
     * Only stores the holder and requests no rebind. The views keep their contents until
     * invalidateAll or the library next runs executeBindings.
     */
    public void setAddressesViewModel(@Nullable MutableLiveData<AddressesViewModel> addressesViewModel) {
        this.mAddressesViewModel = addressesViewModel;
    }

    @Nullable
    public MutableLiveData<AddressesViewModel> getAddressesViewModel() {
        // Returns the holder exactly as stored, which may be null.
        return mAddressesViewModel;
    }

    public void setDateAndPassengersModel(@Nullable Object dateAndPassengersModel) {
        this.mDateAndPassengersModel = dateAndPassengersModel;
    }

    public void setSubServicesViewModel(@Nullable SubServicesViewModel subServicesViewModel) {
        this.mSubServicesViewModel = subServicesViewModel;
    }

    @NonNull
    public static PickupDropoffBottomLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // R.layout.pickup_dropoff_bottom_layout makes the library build this class, so the
        // constructor above runs and wires every listener.
        return ViewDataBinding.<PickupDropoffBottomLayoutBinding>inflateInternal(inflater, R.layout.pickup_dropoff_bottom_layout, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static PickupDropoffBottomLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return ViewDataBinding.<PickupDropoffBottomLayoutBinding>inflateInternal(inflater, R.layout.pickup_dropoff_bottom_layout, null, false, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static PickupDropoffBottomLayoutBinding bind(@NonNull View view) {
        // The cast holds only for a view inflated from pickup_dropoff_bottom_layout.
        return (PickupDropoffBottomLayoutBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view, R.layout.pickup_dropoff_bottom_layout);
    }

    /**
     * True from invalidateAll until the next executeBindings starts, and reported by
     * hasPendingBindings.
     */
    private boolean dirty;

    /** The layout's text bindings (the pickup's title, the read-only address lines and the address fields) and its control visibilities. */
    @Override
    protected void executeBindings() {
        // Cleared before any view is written, so an invalidateAll that arrives during this pass
        // leaves the flag set for another pass.
        dirty = false;
        AddressesViewModel viewModel = mAddressesViewModel == null ? null : mAddressesViewModel.getValue();
        // With no view model, every view keeps whatever it last showed; nothing is reset or
        // hidden.
        if (viewModel == null) return;
        tvOriginTitle.setText(viewModel.getOriginTitle());
        readOnlyOriginAddress.setText(viewModel.getOriginAddressText());
        readOnlyDestinationAddress.setText(viewModel.getReadOnlyDestinationAddressText());
        // As the binding adapter does: a field already showing the text is left alone, so typing is not undone.
        setTextIfChanged(tvOriginInputText, viewModel.getOriginAddressInputText());
        setTextIfChanged(tvDestinationInputText, viewModel.getDestinationAddressInputText());
        // The swap arrow shows with the address inputs: only their swap animation finishes a swap.
        ivSwapArrow.setVisibility(viewModel.getCurrentState() instanceof EditIdleAddressStateInterface ? viewModel.getSwapAddressesVisibility() : View.GONE);
        // Both clear buttons take visibility constants straight from the view model, so it must
        // return View.VISIBLE, INVISIBLE or GONE.
        ivClearOriginAddressInput.setVisibility(viewModel.getClearOriginInputButtonVisibility());
        ivClearDestinationAddressInput.setVisibility(viewModel.getClearDestinationInputButtonVisibility());
        // The email banner's title, and its refresh while none runs.
        tvEmailVerificationTitle.setText(viewModel.getEmailVerificationWarningTitle());
        // Disabling leaves the icon in place, while a disabled view does not run its click
        // listener, so onRefreshEmailVerificationClick cannot fire a second time.
        ivRefreshEmailVerification.setEnabled(viewModel.isRefreshEmailVerificationEnabled());
    }

    private static void setTextIfChanged(TextView view, CharSequence text) {
        // TextUtils.equals compares characters, not identity, and a null counts as equal only to
        // another null. For example, a null model text over an empty EditText still calls setText,
        // which leaves the field empty.
        if (!TextUtils.equals(view.getText(), text)) view.setText(text);
    }

    @Override
    public void invalidateAll() {
        // Set before requestRebind, so hasPendingBindings is already true when the pass is
        // scheduled.
        dirty = true;
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Stays true between an invalidateAll and the start of the pass it schedules.
        return dirty;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // The view model is set through setAddressesViewModel, not by variable id, so every id is
        // reported as unknown.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered; changes reach the views only through invalidateAll.
        return false;
    }
}
