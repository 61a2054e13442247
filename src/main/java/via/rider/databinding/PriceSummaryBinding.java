/*
 * Binds the price summary layout: a requested-title text, three price rows and a disclaimer. Each
 * row is an included layout wrapped in its own MultiLegPriceItemBinding, so callers reach a row's
 * texts through paths such as llViaPrice.tvPriceTitle. The layout has no variables, so the binding
 * only holds views for callers to fill.
 */
package via.rider.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.ridewithvia.lou.saintlouis.R;

public class PriceSummaryBinding extends ViewDataBinding {
    @NonNull
    public final TextView tvRequestedTitle;

    @NonNull
    public final MultiLegPriceItemBinding llTotalPrice;

    @NonNull
    public final MultiLegPriceItemBinding llPublicTransportPrice;

    @NonNull
    public final MultiLegPriceItemBinding llViaPrice;

    @NonNull
    public final TextView tvDisclaimer;

    /**
     * The three row ids and the two text ids must all exist under root. A missing row id passes
     * null to the nested constructor, which then fails on its first lookup.
     */
    public PriceSummaryBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        this.tvRequestedTitle = root.findViewById(R.id.tvRequestedTitle);
        // The rows share the ids tvPriceTitle, tvPriceSubtitle and tvPriceDescription, but each
        // nested binding searches only its own row. For example, llViaPrice.tvPriceTitle and
        // llTotalPrice.tvPriceTitle are different views. Each nested constructor also tags its row
        // and requests its own rebind.
        this.llTotalPrice = new MultiLegPriceItemBinding(bindingComponent, root.findViewById(R.id.llTotalPrice));
        this.llPublicTransportPrice = new MultiLegPriceItemBinding(bindingComponent, root.findViewById(R.id.llPublicTransportPrice));
        this.llViaPrice = new MultiLegPriceItemBinding(bindingComponent, root.findViewById(R.id.llViaPrice));
        this.tvDisclaimer = root.findViewById(R.id.tvDisclaimer);
        // The outer root is tagged after the rows, so each view carries the binding of the layout
        // it belongs to.
        setRootTag(root);
        invalidateAll();
    }

    @NonNull
    public static PriceSummaryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Inflating price_summary builds the outer binding, and its constructor builds the three
        // row bindings.
        return ViewDataBinding.<PriceSummaryBinding>inflateInternal(inflater, R.layout.price_summary, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static PriceSummaryBinding inflate(@NonNull LayoutInflater inflater) {
        return ViewDataBinding.<PriceSummaryBinding>inflateInternal(inflater, R.layout.price_summary, null, false, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static PriceSummaryBinding bind(@NonNull View view) {
        return (PriceSummaryBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view, R.layout.price_summary);
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
        // executeBindings does nothing and does not reach the row bindings, which run their own
        // passes.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // No variable ids are accepted, so every call reports false.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
