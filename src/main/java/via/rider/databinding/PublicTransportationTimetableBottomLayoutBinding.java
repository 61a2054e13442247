/*
 * Holds the timetable bottom layout's BottomSheetView and a MutableLiveData of IdleViewModel
 * supplied from outside. The constructor finds the sheet under the given root, stores the binding
 * on the root and requests a rebind. executeBindings writes nothing, so the sheet is configured
 * only through the public sheet field. Instances are built by inflate or recovered by bind for
 * public_transportation_timetable_bottom_layout.
 */
package via.rider.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.MutableLiveData;
import com.ridewithvia.lou.saintlouis.R;
import via.rider.components.BottomSheetView;
import via.rider.viewmodel.IdleViewModel;

public class PublicTransportationTimetableBottomLayoutBinding extends ViewDataBinding {
    @NonNull
    public final BottomSheetView sheet;

    /**
     * Kept as given. setViewModel neither observes it nor requests a rebind.
     */
    @Nullable
    private MutableLiveData<IdleViewModel> mViewModel;

    public PublicTransportationTimetableBottomLayoutBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // The sheet is the only view looked up, so root must contain the id sheet.
        this.sheet = root.findViewById(R.id.sheet);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Overwrites the stored holder, null included; no view changes.
     */
    public void setViewModel(@Nullable MutableLiveData<IdleViewModel> viewModel) {
        this.mViewModel = viewModel;
    }

    @NonNull
    public static PublicTransportationTimetableBottomLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // When attachToRoot is true the sheet layout is added to root immediately.
        return ViewDataBinding.<PublicTransportationTimetableBottomLayoutBinding>inflateInternal(inflater, R.layout.public_transportation_timetable_bottom_layout, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static PublicTransportationTimetableBottomLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent leaves the layout detached for the caller to add.
        return ViewDataBinding.<PublicTransportationTimetableBottomLayoutBinding>inflateInternal(inflater, R.layout.public_transportation_timetable_bottom_layout, null, false, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static PublicTransportationTimetableBottomLayoutBinding bind(@NonNull View view) {
        // The cast holds only for a view from public_transportation_timetable_bottom_layout.
        return (PublicTransportationTimetableBottomLayoutBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view, R.layout.public_transportation_timetable_bottom_layout);
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
        // Schedules a pass through executeBindings, which leaves the sheet as it is.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Always false, since a pass has no work to do.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Every variable id is reported as unknown; the holder is set only through setViewModel.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
