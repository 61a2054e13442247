/*
 * Tells the data binding library which generated binding class belongs to each of the app's
 * binding layouts. When a layout is inflated through data binding, getDataBinder receives the
 * layout id and returns a new binding that wraps the inflated root. The DataBindingComponent is
 * passed straight to that binding's constructor. getLayoutId works the other way, turning the tag
 * on a bound root view into its layout id, and convertBrIdToString names binding variable ids.
 * getDataBinder and getLayoutId list the same fifteen layouts, so a layout added to one needs a
 * matching entry in the other.
 */
package androidx.databinding;

import android.view.View;

import com.ridewithvia.lou.saintlouis.R;

import via.rider.databinding.BookingDetailsSkeletonViewBinding;
import via.rider.databinding.ExtraPassengersViewBinding;
import via.rider.databinding.HeaderBinding;
import via.rider.databinding.LegItemBinding;
import via.rider.databinding.LegPreviewItemBinding;
import via.rider.databinding.MapActivityBinding;
import via.rider.databinding.MultiLegDetailsViewBinding;
import via.rider.databinding.MultiLegPriceItemBinding;
import via.rider.databinding.MultiLegTopSummaryBinding;
import via.rider.databinding.PickupDropoffBottomLayoutBinding;
import via.rider.databinding.PriceSummaryBinding;
import via.rider.databinding.PublicTransportLineDetailsBinding;
import via.rider.databinding.PublicTransportationTimetableBottomLayoutBinding;
import via.rider.databinding.TimetableViewBinding;
import via.rider.databinding.ToolbarLayoutBinding;

public class DataBinderMapperImpl extends DataBinderMapper {

    /**
     * Compares layoutId with each layout in turn and returns on the first match; the ids are
     * distinct, so the order changes nothing. Each call builds a fresh binding, so two inflations
     * of leg_item give two separate LegItemBinding objects, each bound to its own view.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == R.layout.activity_map) {
            return new MapActivityBinding(component, view);
        } else if (layoutId == R.layout.layout_map_toolbar) {
            return new ToolbarLayoutBinding(component, view);
        } else if (layoutId == R.layout.pickup_dropoff_bottom_layout) {
            return new PickupDropoffBottomLayoutBinding(component, view);
        } else if (layoutId == R.layout.public_transportation_timetable_bottom_layout) {
            return new PublicTransportationTimetableBottomLayoutBinding(component, view);
        } else if (layoutId == R.layout.public_transportation_timetable_view) {
            return new TimetableViewBinding(component, view);
        } else if (layoutId == R.layout.public_transportation_line_details_view) {
            return new PublicTransportLineDetailsBinding(component, view);
        } else if (layoutId == R.layout.booking_details_skeleton_layout) {
            return new BookingDetailsSkeletonViewBinding(component, view);
        } else if (layoutId == R.layout.extra_passengers_view) {
            return new ExtraPassengersViewBinding(component, view);
        } else if (layoutId == R.layout.leg_preview_item) {
            return new LegPreviewItemBinding(component, view);
        } else if (layoutId == R.layout.header) {
            return new HeaderBinding(component, view);
        } else if (layoutId == R.layout.multi_leg_price_item) {
            return new MultiLegPriceItemBinding(component, view);
        } else if (layoutId == R.layout.price_summary) {
            return new PriceSummaryBinding(component, view);
        } else if (layoutId == R.layout.leg_item) {
            return new LegItemBinding(component, view);
        } else if (layoutId == R.layout.multi_leg_top_summary) {
            return new MultiLegTopSummaryBinding(component, view);
        } else if (layoutId == R.layout.multi_leg_details_view) {
            return new MultiLegDetailsViewBinding(component, view);
        }
        // Any other layout id gets null, since this mapper has no binding class for it.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // None of the app's binding layouts has a <merge> root.
        return null;
    }

    /**
     * Matches the whole tag string, so "layout/leg_item_0" gives R.layout.leg_item. Every tag
     * follows one pattern: "layout/", then the layout name, then "_0".
     */
    @Override
    public int getLayoutId(String tag) {
        // Needed because a Java switch on a null String throws NullPointerException; a view
        // without a tag gets 0 instead.
        if (tag == null) {
            return 0;
        }
        switch (tag) {
            case "layout/activity_map_0":
                return R.layout.activity_map;
            case "layout/layout_map_toolbar_0":
                return R.layout.layout_map_toolbar;
            case "layout/pickup_dropoff_bottom_layout_0":
                return R.layout.pickup_dropoff_bottom_layout;
            case "layout/public_transportation_timetable_bottom_layout_0":
                return R.layout.public_transportation_timetable_bottom_layout;
            case "layout/public_transportation_timetable_view_0":
                return R.layout.public_transportation_timetable_view;
            case "layout/public_transportation_line_details_view_0":
                return R.layout.public_transportation_line_details_view;
            case "layout/booking_details_skeleton_layout_0":
                return R.layout.booking_details_skeleton_layout;
            case "layout/extra_passengers_view_0":
                return R.layout.extra_passengers_view;
            case "layout/leg_preview_item_0":
                return R.layout.leg_preview_item;
            case "layout/header_0":
                return R.layout.header;
            case "layout/multi_leg_price_item_0":
                return R.layout.multi_leg_price_item;
            case "layout/price_summary_0":
                return R.layout.price_summary;
            case "layout/leg_item_0":
                return R.layout.leg_item;
            case "layout/multi_leg_top_summary_0":
                return R.layout.multi_leg_top_summary;
            case "layout/multi_leg_details_view_0":
                return R.layout.multi_leg_details_view;
            // Unknown tags also give 0, which Android never uses as a resource id, so callers can
            // tell that no layout matched.
            default:
                return 0;
        }
    }

    @Override
    public String convertBrIdToString(int localId) {
        // Only id 0 has a name here, "_all", the library's id for every property at once; any
        // other id gets null.
        return localId == 0 ? "_all" : null;
    }
}
