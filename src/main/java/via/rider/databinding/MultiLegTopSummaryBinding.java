/*
 * Binds the multi-leg trip's top summary layout: a back image, the summary content, an ETA and
 * duration row, and the title and time texts for arrival ETA and scheduled time. The constructor
 * finds all seven views by id under the given root, stores the binding on the root and requests a
 * rebind. executeBindings writes nothing, so every shown value is set by callers through the
 * public fields. Instances come from inflate or bind, which resolve the multi_leg_top_summary
 * layout to this class.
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

public class MultiLegTopSummaryBinding extends ViewDataBinding {
    @NonNull
    public final ImageView ivMultiLegCBack;

    @NonNull
    public final LinearLayout summaryContent;

    @NonNull
    public final LinearLayout llEtaAndDuration;

    @NonNull
    public final TextView tvEtaTitle;

    @NonNull
    public final TextView tvArrivalEtaTime;

    @NonNull
    public final TextView tvScheduledTitle;

    @NonNull
    public final TextView tvScheduledTime;

    /**
     * Each lookup searches only below root, so root must be the summary layout's top view. The 0
     * passed to super means no observable fields are tracked.
     */
    public MultiLegTopSummaryBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        this.ivMultiLegCBack = root.findViewById(R.id.ivMultiLegCBack);
        this.summaryContent = root.findViewById(R.id.summaryContent);
        this.llEtaAndDuration = root.findViewById(R.id.llEtaAndDuration);
        this.tvEtaTitle = root.findViewById(R.id.tvEtaTitle);
        this.tvArrivalEtaTime = root.findViewById(R.id.tvArrivalEtaTime);
        this.tvScheduledTitle = root.findViewById(R.id.tvScheduledTitle);
        this.tvScheduledTime = root.findViewById(R.id.tvScheduledTime);
        // The tag must be in place before any later bind(root) call, so that call can return this
        // instance instead of building another.
        setRootTag(root);
        invalidateAll();
    }

    @NonNull
    public static MultiLegTopSummaryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // When attachToRoot is true the summary is added to root at once; when false, root only
        // supplies layout parameters.
        return ViewDataBinding.<MultiLegTopSummaryBinding>inflateInternal(inflater, R.layout.multi_leg_top_summary, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static MultiLegTopSummaryBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent leaves the summary detached and without parent layout parameters.
        return ViewDataBinding.<MultiLegTopSummaryBinding>inflateInternal(inflater, R.layout.multi_leg_top_summary, null, false, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static MultiLegTopSummaryBinding bind(@NonNull View view) {
        // The cast holds only for a view from multi_leg_top_summary.
        return (MultiLegTopSummaryBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view, R.layout.multi_leg_top_summary);
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
        // Schedules a pass through executeBindings, which here leaves every view as it is.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // This layout has no variables, so every id is reported as unknown.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so there is never a change to react to.
        return false;
    }
}
