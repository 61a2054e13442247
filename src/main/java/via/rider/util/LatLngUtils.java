package via.rider.util;

import android.app.Activity;
import android.location.Location;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;

import java.util.List;

import via.rider.features.service_area.model.ServicePolygon;
import via.rider.features.service_area.module.PolygonsUpdateDelegateModule;
import via.rider.frontend.entity.location.ViaLatLng;

/**
 * Conversions between the app's and Google's coordinates, distances and polygon checks.
 */
public final class LatLngUtils {
    /**
     * A pickup this close to the end of the route is moved onto it.
     */
    private static final double SNAP_DISTANCE_METERS = 30.0;

    private LatLngUtils() {
    }

    public static LatLng toLatLng(@Nullable ViaLatLng latLng) {
        return latLng == null ? null : latLng.getGoogleStyleLatLng();
    }

    public static ViaLatLng toViaLatLng(@Nullable LatLng latLng) {
        return latLng == null ? null : new ViaLatLng(latLng);
    }

    public static LatLng toGoogleLatLng(@Nullable ViaLatLng latLng) {
        return toLatLng(latLng);
    }

    public static ViaLatLng fromGoogleLatLng(@Nullable LatLng latLng) {
        return toViaLatLng(latLng);
    }

    public static LatLng getDestinationLatLng(@Nullable ViaLatLng destination) {
        return toLatLng(destination);
    }

    /**
     * Distance in metres along the earth's surface.
     */
    public static double distanceBetween(LatLng from, LatLng to) {
        return SphericalUtil.computeDistanceBetween(from, to);
    }

    /**
     * The route end when the pickup lies within {@link #SNAP_DISTANCE_METERS} of it, else the
     * pickup.
     */
    public static LatLng snap(LatLng pickup, LatLng routeEnd) {
        return distanceBetween(pickup, routeEnd) <= SNAP_DISTANCE_METERS ? routeEnd : pickup;
    }

    /**
     * (0, 0), which the app uses for a missing point.
     */
    public static boolean isEmpty(LatLng latLng) {
        return latLng.latitude == 0.0 && latLng.longitude == 0.0;
    }

    @Nullable
    public static String formatLatLng(@Nullable ViaLatLng latLng) {
        return LatLngFormatter.format(latLng);
    }

    public static boolean isLocationInPolygons(List<ServicePolygon> polygons, LatLng latLng) {
        for (ServicePolygon polygon : polygons) {
            if (PolyUtil.containsLocation(latLng, polygon.getLatLngList(), true)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInsidePolygons(List<ServicePolygon> polygons, LatLng latLng) {
        return isLocationInPolygons(polygons, latLng);
    }

    /**
     * Inside one of the city's service polygons.
     */
    public static boolean isInServiceArea(LatLng latLng) {
        return isLocationInPolygons(PolygonsUpdateDelegateModule.provideDelegate().getPolygons(), latLng);
    }

    /**
     * Inside the areas currently permitted, which the polygon blocker narrows once an origin is
     * set.
     */
    public static boolean isLocationPermitted(LatLng latLng) {
        return isLocationInPolygons(PolygonsUpdateDelegateModule.provideDelegate().getPermittedAreas(), latLng);
    }

    public static boolean isLocationPermittedWithoutPolygonBlocker(LatLng latLng) {
        return isInServiceArea(latLng);
    }

    /**
     * The last known location, or the given default when none is known.
     */
    public static ViaLatLng getCurrentLocation(LastKnownLocationProvider provider, ViaLatLng defaultLocation) {
        Location location = provider.getLastKnownLocation();
        return location == null ? defaultLocation : new ViaLatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * The part of the world the map shows.
     */
    public static LatLngBounds getBounds(Activity activity, GoogleMap map) {
        return map.getProjection().getVisibleRegion().latLngBounds;
    }
}
