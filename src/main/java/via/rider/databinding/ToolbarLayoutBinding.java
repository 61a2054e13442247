/*
 * Binds the map toolbar layout to a ToolbarViewModel that is held in a MutableLiveData and is also
 * an Observable. setViewModel moves one rebind callback from the old value to the new one, so a
 * property change on the view model calls invalidateAll, which marks the binding dirty and
 * schedules executeBindings. That pass copies the wheelchair button's visibility, icon and content
 * description and the menu icon and badge visibilities from the view model. The wheelchair
 * button's clicks go the other way, back to the view model.
 */
package via.rider.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.Observable;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.MutableLiveData;
import com.ridewithvia.lou.saintlouis.R;
import java.lang.ref.WeakReference;
import via.rider.components.ToolbarProfilePaymentView;
import via.rider.viewmodel.ToolbarViewModel;

public class ToolbarLayoutBinding extends ViewDataBinding {
    @NonNull
    public final ImageView menuIcon;

    @NonNull
    public final ImageView cancelProposalButton;

    @NonNull
    public final ImageView closeAddressSuggestionsButton;

    @NonNull
    public final ToolbarProfilePaymentView profilePaymentView;

    @NonNull
    public final ImageView wavButton;

    @NonNull
    public final ImageView expandButton;

    @NonNull
    public final ProgressBar progressView;

    @NonNull
    public final View toolbarBadge;

    @NonNull
    public final LinearLayout inRideView;

    @NonNull
    public final ImageView inRideDoIcon;

    @NonNull
    public final TextView inRideHeaderText;

    @NonNull
    public final TextView inRideSubHeaderText;

    @Nullable
    private MutableLiveData<ToolbarViewModel> mViewModel;
    /**
     * A single instance for the binding's whole life, so the object removed from the old view
     * model is the same one that was added to it.
     */
    private final RebindCallback mRebindCallback = new RebindCallback(this);

    /**
     * Set by invalidateAll, cleared when executeBindings starts, and reported by
     * hasPendingBindings.
     */
    private boolean mDirty;

    public ToolbarLayoutBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        this.menuIcon = root.findViewById(R.id.menuIcon);
        this.cancelProposalButton = root.findViewById(R.id.cancelProposalButton);
        this.closeAddressSuggestionsButton = root.findViewById(R.id.closeAddressSuggestionsButton);
        this.profilePaymentView = root.findViewById(R.id.profilePaymentView);
        this.wavButton = root.findViewById(R.id.wavButton);
        this.expandButton = root.findViewById(R.id.expandButton);
        this.progressView = root.findViewById(R.id.progressView);
        this.toolbarBadge = root.findViewById(R.id.toolbarBadge);
        this.inRideView = root.findViewById(R.id.inRideView);
        this.inRideDoIcon = root.findViewById(R.id.inRideDoIcon);
        this.inRideHeaderText = root.findViewById(R.id.inRideHeaderText);
        this.inRideSubHeaderText = root.findViewById(R.id.inRideSubHeaderText);
        setRootTag(root);
        // The layout's onClick binding: the wheelchair toggle reaches the view model.
        wavButton.setOnClickListener(view -> {
            // The value is read at click time, so clicks before setViewModel, or while the holder
            // is empty, are ignored.
            ToolbarViewModel viewModel = mViewModel == null ? null : mViewModel.getValue();
            if (viewModel != null) viewModel.onWavButtonClicked(view);
        });
        // Runs after the listener is attached. With no view model yet, the first pass only clears
        // mDirty.
        invalidateAll();
    }

    public void setViewModel(@Nullable MutableLiveData<ToolbarViewModel> viewModel) {
        // Detaches from the value the old holder holds now, before the holder is replaced.
        if (mViewModel != null && mViewModel.getValue() != null) {
            mViewModel.getValue().removeOnPropertyChangedCallback(mRebindCallback);
        }
        this.mViewModel = viewModel;
        // The view model is an Observable: its notifyChange() rebinds the layout, as generated bindings do.
        if (viewModel != null && viewModel.getValue() != null) {
            // Only a value present at this call is observed. For example, a holder whose value is
            // still null registers nothing, and the toolbar then refreshes only through other
            // invalidateAll calls.
            viewModel.getValue().addOnPropertyChangedCallback(mRebindCallback);
        }
    }

    /**
     * Holds the binding weakly, as generated bindings do, so a view model that outlives the toolbar
     * does not keep its views; it drops itself once the binding is gone.
     */
    private static final class RebindCallback extends Observable.OnPropertyChangedCallback {
        private final WeakReference<ToolbarLayoutBinding> binding;

        RebindCallback(ToolbarLayoutBinding binding) {
            this.binding = new WeakReference<>(binding);
        }

        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            ToolbarLayoutBinding target = binding.get();
            if (target == null) {
                // Removing itself here unhooks the callback on the first change after the binding
                // is collected.
                sender.removeOnPropertyChangedCallback(this);
            } else {
                // propertyId is not checked, so any property change rebinds all five toolbar
                // values.
                target.invalidateAll();
            }
        }
    }

    @NonNull
    public static ToolbarLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Inflating layout_map_toolbar runs the constructor above, which attaches the wheelchair
        // click listener.
        return ViewDataBinding.<ToolbarLayoutBinding>inflateInternal(inflater, R.layout.layout_map_toolbar, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ToolbarLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return ViewDataBinding.<ToolbarLayoutBinding>inflateInternal(inflater, R.layout.layout_map_toolbar, null, false, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ToolbarLayoutBinding bind(@NonNull View view) {
        // The cast holds only for a view from layout_map_toolbar.
        return (ToolbarLayoutBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view, R.layout.layout_map_toolbar);
    }

    @Override
    protected void executeBindings() {
        // Cleared before the views are read, so a change signalled during this pass schedules
        // another one.
        mDirty = false;
        ToolbarViewModel viewModel = mViewModel == null ? null : mViewModel.getValue();
        // With no view model, the toolbar views keep their last state.
        if (viewModel != null) {
            // The visibility values are passed straight to setVisibility, so the view model must
            // return View.VISIBLE, INVISIBLE or GONE.
            wavButton.setVisibility(viewModel.getWavButtonVisibility());
            // getWavToggleIcon must return a drawable resource id; it is applied again on every
            // pass, even when unchanged.
            wavButton.setImageResource(viewModel.getWavToggleIcon());
            wavButton.setContentDescription(viewModel.getWavContentDescription());
            menuIcon.setVisibility(viewModel.getMenuButtonVisibility());
            toolbarBadge.setVisibility(viewModel.getMenuBadgeVisibility());
        }
    }

    @Override
    public void invalidateAll() {
        mDirty = true;
        // Any number of invalidateAll calls before the pass runs lead to a single executeBindings.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return mDirty;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // The view model is set through setViewModel only, so every variable id is reported as
        // unknown.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Changes arrive through RebindCallback rather than observed local fields, so this never
        // reports a change.
        return false;
    }
}
