/*
 * Exposes the views of the multi-leg trip details panel. These are a top summary, a proposal
 * progress area, the route list, a footer banner, the action button with its label, an error
 * container with a retry button, and a progress overlay. The constructor resolves each view by id
 * and wraps the top summary in its own nested binding. This outer binding binds no variables, so
 * nothing in it fills these views in.
 */
package via.rider.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.ridewithvia.lou.saintlouis.R;
import via.rider.activities.multileg.MultiLegRecyclerView;
import via.rider.components.FooterBannerView;

public class MultiLegDetailsViewBinding extends ViewDataBinding {
    /**
     * A nested binding rather than a view: the included summary layout gets its own binding
     * object, reached through this field.
     */
    @NonNull
    public final MultiLegTopSummaryBinding clMultilegTopSummary;

    @NonNull
    public final FrameLayout flProposalProgressContainer;

    @NonNull
    public final View proposalProgress;

    @NonNull
    public final MultiLegRecyclerView rvMultilegRoute;

    @NonNull
    public final FooterBannerView footerBanner;

    @NonNull
    public final RelativeLayout rlBtnAction;

    @NonNull
    public final Button btnAction;

    @NonNull
    public final TextView tvBtnActionText;

    @NonNull
    public final LinearLayout errorContainer;

    @NonNull
    public final Button btnRetry;

    @NonNull
    public final FrameLayout progressOverlay;

    public MultiLegDetailsViewBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Built directly over the view found under clMultilegTopSummary with the same component,
        // instead of through inflate or bind. This outer binding's rebinds run only its own empty
        // executeBindings, not the nested binding's.
        this.clMultilegTopSummary = new MultiLegTopSummaryBinding(bindingComponent, root.findViewById(R.id.clMultilegTopSummary));
        this.flProposalProgressContainer = root.findViewById(R.id.flProposalProgressContainer);
        this.proposalProgress = root.findViewById(R.id.proposalProgress);
        this.rvMultilegRoute = root.findViewById(R.id.rvMultilegRoute);
        this.footerBanner = root.findViewById(R.id.footerBanner);
        this.rlBtnAction = root.findViewById(R.id.rlBtnAction);
        this.btnAction = root.findViewById(R.id.btnAction);
        this.tvBtnActionText = root.findViewById(R.id.tvBtnActionText);
        this.errorContainer = root.findViewById(R.id.errorContainer);
        this.btnRetry = root.findViewById(R.id.btnRetry);
        this.progressOverlay = root.findViewById(R.id.progressOverlay);
        // The outer root is tagged with this binding, separate from whatever the nested summary
        // binding holds.
        setRootTag(root);
        invalidateAll();
    }

    @NonNull
    public static MultiLegDetailsViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return ViewDataBinding.<MultiLegDetailsViewBinding>inflateInternal(inflater, R.layout.multi_leg_details_view, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static MultiLegDetailsViewBinding inflate(@NonNull LayoutInflater inflater) {
        return ViewDataBinding.<MultiLegDetailsViewBinding>inflateInternal(inflater, R.layout.multi_leg_details_view, null, false, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static MultiLegDetailsViewBinding bind(@NonNull View view) {
        // Wrapping an existing view this way also creates a fresh nested summary binding.
        return (MultiLegDetailsViewBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view, R.layout.multi_leg_details_view);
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
        // False for every id; the layout exposes no variables.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
