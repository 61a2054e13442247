/*
 * Holds typed references to every view of one leg row in a multi-leg route list. These are the
 * vertical line and its icon; the leg icon, title and ids; the line badge and destination; the
 * instruction texts; the price; the pickup and drop-off times; and the bottom divider. Each
 * reference is resolved by id once in the constructor, and then the binding is tagged on the row's
 * root. inflate creates a row and bind wraps one already inflated. Nothing is bound by expression,
 * so filling the row is left to whoever holds the binding.
 */
package via.rider.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.ridewithvia.lou.saintlouis.R;
import via.rider.activities.multileg.MultilegRouteLineBadgeView;
import via.rider.activities.multileg.MultilegVerticalLineView;
import via.rider.components.CustomTextView;

public class LegItemBinding extends ViewDataBinding {
    @NonNull
    public final LinearLayout llRouteLeg;

    @NonNull
    public final ImageView multilegVerticalLineIcon;

    @NonNull
    public final MultilegVerticalLineView multilegVerticalLineView;

    @NonNull
    public final LinearLayout llLegDetails;

    @NonNull
    public final View gapView;

    @NonNull
    public final ImageView ivRouteLegIcon;

    @NonNull
    public final CustomTextView tvRouteLegTitle;

    @NonNull
    public final ImageView ivRouteLegIndicatorArrow;

    @NonNull
    public final CustomTextView tvRouteLegId;

    @NonNull
    public final TextView tvRouteWalkingLegId;

    @NonNull
    public final LinearLayout llLineAndDestination;

    /**
     * Typed as ImageView; the layout's view under this id must be one, or the generic lookup in
     * the constructor throws ClassCastException.
     */
    @NonNull
    public final ImageView tvRouteLegLineImage;

    /**
     * The preview row binding uses the same badge type under the same id, so code that styles the
     * badge can take either binding's field.
     */
    @NonNull
    public final MultilegRouteLineBadgeView tvRouteLegLineTitle;

    @NonNull
    public final CustomTextView tvRouteLegLineBoundDestination;

    @NonNull
    public final CustomTextView tvInstructions;

    @NonNull
    public final CustomTextView tvLegSecInstructions;

    @NonNull
    public final LinearLayout llBottomContainer;

    @NonNull
    public final CustomTextView tvRouteLegPrice;

    @NonNull
    public final CustomTextView tvRouteLegPickupTimeTitle;

    @NonNull
    public final CustomTextView tvRouteLegPickupTime;

    @NonNull
    public final CustomTextView tvRouteLegDropoffTimeTitle;

    @NonNull
    public final CustomTextView tvRouteLegDropoffTime;

    @NonNull
    public final LinearLayout llBottomDivider;

    public LegItemBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The zero means no observable fields, matching onFieldChange, which always reports no
        // change.
        super(bindingComponent, root, 0);
        // All 23 views are resolved here and nowhere else, so holding the binding avoids repeated
        // findViewById calls. Each lookup's result is cast to its field's declared type.
        this.llRouteLeg = root.findViewById(R.id.llRouteLeg);
        this.multilegVerticalLineIcon = root.findViewById(R.id.multilegVerticalLineIcon);
        this.multilegVerticalLineView = root.findViewById(R.id.multilegVerticalLineView);
        this.llLegDetails = root.findViewById(R.id.llLegDetails);
        this.gapView = root.findViewById(R.id.gapView);
        this.ivRouteLegIcon = root.findViewById(R.id.ivRouteLegIcon);
        this.tvRouteLegTitle = root.findViewById(R.id.tvRouteLegTitle);
        this.ivRouteLegIndicatorArrow = root.findViewById(R.id.ivRouteLegIndicatorArrow);
        this.tvRouteLegId = root.findViewById(R.id.tvRouteLegId);
        this.tvRouteWalkingLegId = root.findViewById(R.id.tvRouteWalkingLegId);
        this.llLineAndDestination = root.findViewById(R.id.llLineAndDestination);
        this.tvRouteLegLineImage = root.findViewById(R.id.tvRouteLegLineImage);
        this.tvRouteLegLineTitle = root.findViewById(R.id.tvRouteLegLineTitle);
        this.tvRouteLegLineBoundDestination = root.findViewById(R.id.tvRouteLegLineBoundDestination);
        this.tvInstructions = root.findViewById(R.id.tvInstructions);
        this.tvLegSecInstructions = root.findViewById(R.id.tvLegSecInstructions);
        this.llBottomContainer = root.findViewById(R.id.llBottomContainer);
        this.tvRouteLegPrice = root.findViewById(R.id.tvRouteLegPrice);
        this.tvRouteLegPickupTimeTitle = root.findViewById(R.id.tvRouteLegPickupTimeTitle);
        this.tvRouteLegPickupTime = root.findViewById(R.id.tvRouteLegPickupTime);
        this.tvRouteLegDropoffTimeTitle = root.findViewById(R.id.tvRouteLegDropoffTimeTitle);
        this.tvRouteLegDropoffTime = root.findViewById(R.id.tvRouteLegDropoffTime);
        this.llBottomDivider = root.findViewById(R.id.llBottomDivider);
        // Tags the root with this binding so DataBindingUtil.getBinding on the row view returns
        // it.
        setRootTag(root);
        invalidateAll();
    }

    @NonNull
    public static LegItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Passing the intended parent with attachToRoot false gives the row layout params from
        // that parent without adding the row to it.
        return ViewDataBinding.<LegItemBinding>inflateInternal(inflater, R.layout.leg_item, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static LegItemBinding inflate(@NonNull LayoutInflater inflater) {
        return ViewDataBinding.<LegItemBinding>inflateInternal(inflater, R.layout.leg_item, null, false, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static LegItemBinding bind(@NonNull View view) {
        // Creates a new binding over an already inflated leg row; the view must come from the leg
        // item layout.
        return (LegItemBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view, R.layout.leg_item);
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
        // Always false, since there are no variables that could go stale.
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
