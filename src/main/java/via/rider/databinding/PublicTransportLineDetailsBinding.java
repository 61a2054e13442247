/*
 * Holds the line details list view of its layout together with a MutableLiveData of IdleViewModel
 * supplied from outside. The constructor finds the list view under the given root, stores the
 * binding on the root and requests a rebind. executeBindings writes nothing to the list view, so
 * its contents never come from this class. Instances are built by inflate or recovered by bind for
 * public_transportation_line_details_view.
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
import via.rider.components.pubtrans.linedetails.list.LineDetailsListView;
import via.rider.viewmodel.IdleViewModel;

public class PublicTransportLineDetailsBinding extends ViewDataBinding {
    @NonNull
    public final LineDetailsListView lineDetailsListView;

    /**
     * Kept as given. setViewModel neither observes it nor requests a rebind.
     */
    @Nullable
    private MutableLiveData<IdleViewModel> mViewModel;

    public PublicTransportLineDetailsBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Only one view is looked up, so root must contain lineDetailsListView.
        this.lineDetailsListView = root.findViewById(R.id.lineDetailsListView);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Replaces the stored holder, null included, without touching any view.
     */
    public void setViewModel(@Nullable MutableLiveData<IdleViewModel> viewModel) {
        this.mViewModel = viewModel;
    }

    @NonNull
    public static PublicTransportLineDetailsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // When attachToRoot is false, root only supplies layout parameters and the caller adds the
        // view.
        return ViewDataBinding.<PublicTransportLineDetailsBinding>inflateInternal(inflater, R.layout.public_transportation_line_details_view, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static PublicTransportLineDetailsBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent the view is returned detached and without parent layout parameters.
        return ViewDataBinding.<PublicTransportLineDetailsBinding>inflateInternal(inflater, R.layout.public_transportation_line_details_view, null, false, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static PublicTransportLineDetailsBinding bind(@NonNull View view) {
        // The cast holds only for a view inflated from public_transportation_line_details_view,
        // because the library picks the binding class by that layout id.
        return (PublicTransportLineDetailsBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view, R.layout.public_transportation_line_details_view);
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
        // Schedules a pass through executeBindings, which changes nothing here.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // The holder is set through setViewModel, not by variable id.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
