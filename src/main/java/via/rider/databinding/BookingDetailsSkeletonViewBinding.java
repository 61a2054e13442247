/*
 * Gives callers typed references to the travel-reason and notes skeleton rows of the booking
 * details skeleton layout. Both views are looked up by id once, in the constructor, and the
 * binding is then tagged on its root. The static inflate and bind methods are how an instance is
 * obtained. The layout has no variables or observed fields, so setVariable, onFieldChange and
 * executeBindings have nothing to do.
 */
package via.rider.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.ridewithvia.lou.saintlouis.R;

public class BookingDetailsSkeletonViewBinding extends ViewDataBinding {
    @NonNull
    public final LinearLayout llTravelReasonSkeleton;

    @NonNull
    public final LinearLayout llNotesSkeleton;

    public BookingDetailsSkeletonViewBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The zero tells ViewDataBinding that no observable fields are tracked, which is why
        // onFieldChange never has a field to handle.
        super(bindingComponent, root, 0);
        // findViewById is generic here, so if the view under this id is not a LinearLayout,
        // construction fails with ClassCastException.
        this.llTravelReasonSkeleton = root.findViewById(R.id.llTravelReasonSkeleton);
        this.llNotesSkeleton = root.findViewById(R.id.llNotesSkeleton);
        setRootTag(root);
        invalidateAll();
    }

    @NonNull
    public static BookingDetailsSkeletonViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return ViewDataBinding.<BookingDetailsSkeletonViewBinding>inflateInternal(inflater, R.layout.booking_details_skeleton_layout, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static BookingDetailsSkeletonViewBinding inflate(@NonNull LayoutInflater inflater) {
        return ViewDataBinding.<BookingDetailsSkeletonViewBinding>inflateInternal(inflater, R.layout.booking_details_skeleton_layout, null, false, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static BookingDetailsSkeletonViewBinding bind(@NonNull View view) {
        return (BookingDetailsSkeletonViewBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view, R.layout.booking_details_skeleton_layout);
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
        // requestRebind schedules a pass that ends in the empty executeBindings, so invalidating
        // never changes these rows.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
