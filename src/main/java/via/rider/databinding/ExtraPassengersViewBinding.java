/*
 * Gives callers typed references to the extra-passengers screen: its tracking header, the scroll
 * view, the container that passenger rows go into, and a Lottie progress animation. All four are
 * found by id when the binding is built, and the binding is then tagged on the root. inflate and
 * bind are the ways to obtain it. No variables are bound, so the rebind cycle applies nothing.
 */
package via.rider.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.airbnb.lottie.LottieAnimationView;
import com.ridewithvia.lou.saintlouis.R;
import via.rider.components.tracking.BookingFlowTrackingHeaderView;

public class ExtraPassengersViewBinding extends ViewDataBinding {
    @NonNull
    public final BookingFlowTrackingHeaderView flowTrackingHeader;

    @NonNull
    public final ScrollView svPassengersMain;

    @NonNull
    public final LinearLayout passengersContainer;

    @NonNull
    public final LottieAnimationView progressAnimation;

    public ExtraPassengersViewBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        this.flowTrackingHeader = root.findViewById(R.id.flowTrackingHeader);
        this.svPassengersMain = root.findViewById(R.id.svPassengersMain);
        this.passengersContainer = root.findViewById(R.id.passengersContainer);
        this.progressAnimation = root.findViewById(R.id.progressAnimation);
        setRootTag(root);
        // requestRebind only schedules a pass that ends in the empty executeBindings, so
        // invalidating never alters these views.
        invalidateAll();
    }

    @NonNull
    public static ExtraPassengersViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return ViewDataBinding.<ExtraPassengersViewBinding>inflateInternal(inflater, R.layout.extra_passengers_view, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ExtraPassengersViewBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root's layout_ attributes are not resolved against a container, so
        // sizes set in XML on the root can be dropped until the view is added somewhere.
        return ViewDataBinding.<ExtraPassengersViewBinding>inflateInternal(inflater, R.layout.extra_passengers_view, null, false, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ExtraPassengersViewBinding bind(@NonNull View view) {
        return (ExtraPassengersViewBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view, R.layout.extra_passengers_view);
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
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Returning false tells the caller that no variable with that id exists in this layout.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
