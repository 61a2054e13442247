/*
 * Binds one price row layout to its three text views and holds them for callers. The constructor
 * looks up each view by id inside the given root, stores the binding on that root and requests a
 * first rebind. The static inflate overloads and bind create or recover the binding through the
 * data binding library. The layout declares no variables, so nothing is ever bound or observed.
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
import via.rider.components.CustomTextView;

public class MultiLegPriceItemBinding extends ViewDataBinding {
    @NonNull
    public final TextView tvPriceTitle;

    @NonNull
    public final CustomTextView tvPriceSubtitle;

    @NonNull
    public final CustomTextView tvPriceDescription;

    /**
     * Expects root to be the row's top view, since every lookup searches only below it. The 0
     * passed to super is the number of observed local fields, and this row observes none.
     */
    public MultiLegPriceItemBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        this.tvPriceTitle = root.findViewById(R.id.tvPriceTitle);
        this.tvPriceSubtitle = root.findViewById(R.id.tvPriceSubtitle);
        this.tvPriceDescription = root.findViewById(R.id.tvPriceDescription);
        // Storing the binding on the root lets the library find this instance again from the view
        // instead of building a second one.
        setRootTag(root);
        invalidateAll();
    }

    @NonNull
    public static MultiLegPriceItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // R.layout.multi_leg_price_item tells the library which binding class to build, so the
        // result is always this type.
        return ViewDataBinding.<MultiLegPriceItemBinding>inflateInternal(inflater, R.layout.multi_leg_price_item, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static MultiLegPriceItemBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent and attachToRoot false, the row's root is returned detached, and the
        // caller must add it to a container.
        return ViewDataBinding.<MultiLegPriceItemBinding>inflateInternal(inflater, R.layout.multi_leg_price_item, null, false, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static MultiLegPriceItemBinding bind(@NonNull View view) {
        // The cast holds only for a view inflated from multi_leg_price_item, because the library
        // picks the binding class by that layout id.
        return (MultiLegPriceItemBinding) ViewDataBinding.bind(DataBindingUtil.getDefaultComponent(), view, R.layout.multi_leg_price_item);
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
        // Always false: executeBindings has no work, so nothing is ever waiting.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // No variable ids are accepted, so every call reports false and changes nothing.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
