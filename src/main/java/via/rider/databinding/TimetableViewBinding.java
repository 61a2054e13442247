/*
 * Holds the timetable layout's TimetableView and a MutableLiveData of IdleViewModel that callers
 * can set and read back. The constructor finds the view under the given root, stores the binding
 * on the root and requests a rebind. executeBindings writes nothing, so the timetable view's
 * contents never come from this class. Instances are built by inflate or recovered by bind for
 * public_transportation_timetable_view.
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
import via.rider.components.pubtrans.timetable.TimetableView;
import via.rider.viewmodel.IdleViewModel;

public class TimetableViewBinding extends ViewDataBinding {
    @NonNull
    public final TimetableView timetableView;

    /**
     * Kept as given, with no observer and no rebind when it changes.
     */
    @Nullable
    private MutableLiveData<IdleViewModel> mViewModel;

    public TimetableViewBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // The only lookup, so root must contain timetableView.
        this.timetableView = root.findViewById(R.id.timetableView);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Overwrites the stored holder, null included, leaving the view unchanged.
     */
    public void setViewModel(@Nullable MutableLiveData<IdleViewModel> viewModel) {
        this.mViewModel = viewModel;
    }

    @Nullable
    public MutableLiveData<IdleViewModel> getViewModel() {
        // Returns the holder exactly as stored, which is null until setViewModel is called.
        return mViewModel;
    }

    @NonNull
    public static TimetableViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // When attachToRoot is false, root only supplies layout parameters.
        return ViewDataBinding.<TimetableViewBinding>inflateInternal(inflater, R.layout.public_transportation_timetable_view, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static TimetableViewBinding inflate(@NonNull LayoutInflater inflater) {
        return ViewDataBinding.<TimetableViewBinding>inflateInternal(inflater, R.layout.public_transportation_timetable_view, null, false, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static TimetableViewBinding bind(@NonNull View view) {
        // The cast holds only for a view from public_transportation_timetable_view.
        return (TimetableViewBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view, R.layout.public_transportation_timetable_view);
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
        // Every variable id is reported as unknown.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
