/*
 * Exposes the views of a compact leg preview: the leg's icon, a duration text, the line image and
 * badge, and a trailing arrow. They are looked up once by id and the binding is tagged on the
 * root. The layout binds no variables, so callers fill these views themselves.
 */
package via.rider.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.ridewithvia.lou.saintlouis.R;
import via.rider.activities.multileg.MultilegRouteLineBadgeView;

public class LegPreviewItemBinding extends ViewDataBinding {
    @NonNull
    public final ImageView ivLegIcon;

    /**
     * Typed as TextView, so callers set text on it. The layout's view under this id must be a
     * TextView, or the constructor's lookup throws ClassCastException.
     */
    @NonNull
    public final TextView ivLegDuration;

    @NonNull
    public final ImageView tvRouteLegLineImage;

    @NonNull
    public final MultilegRouteLineBadgeView tvRouteLegLineTitle;

    @NonNull
    public final ImageView ivLegRightArrow;

    public LegPreviewItemBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        this.ivLegIcon = root.findViewById(R.id.ivLegIcon);
        this.ivLegDuration = root.findViewById(R.id.ivLegDuration);
        this.tvRouteLegLineImage = root.findViewById(R.id.tvRouteLegLineImage);
        this.tvRouteLegLineTitle = root.findViewById(R.id.tvRouteLegLineTitle);
        this.ivLegRightArrow = root.findViewById(R.id.ivLegRightArrow);
        // Stored as the root's binding tag, which is what DataBindingUtil.getBinding reads.
        setRootTag(root);
        // Schedules a rebind, but executeBindings is empty, so the pass leaves the views as they
        // are.
        invalidateAll();
    }

    @NonNull
    public static LegPreviewItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return ViewDataBinding.<LegPreviewItemBinding>inflateInternal(inflater, R.layout.leg_preview_item, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static LegPreviewItemBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent given, the root is neither attached nor given layout params from a
        // container.
        return ViewDataBinding.<LegPreviewItemBinding>inflateInternal(inflater, R.layout.leg_preview_item, null, false, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static LegPreviewItemBinding bind(@NonNull View view) {
        return (LegPreviewItemBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view, R.layout.leg_preview_item);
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
        // False for any id: the layout declares no variables for this binding to take.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
