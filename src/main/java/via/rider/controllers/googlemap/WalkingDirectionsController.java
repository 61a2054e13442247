/*
 * Draws dotted walking paths on a Google map: one for the rider's walk to pickup and one for the
 * walk from dropoff to the destination. bindCallbacks must run before either draw method, because
 * each renderer reports back only through the two listeners it creates. A draw call builds a
 * WalkingPathRenderer with a policy. The renderer reads the first leg of the directions response,
 * builds points and measures their length, and clears the old path. If the policy allows, it then
 * draws a new polyline, which the listener stores in this controller. WalkingLocationListener
 * filters GPS fixes so that only real moves get through.
 */
package via.rider.controllers.googlemap;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.mparticle.MParticle;
import com.ridewithvia.lou.saintlouis.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import via.rider.frontend.entity.directions.DirectionsLeg;
import via.rider.frontend.entity.directions.DirectionsRoute;
import via.rider.frontend.entity.directions.DirectionsStep;
import via.rider.frontend.entity.location.ViaLatLng;
import via.rider.frontend.entity.ride.RideStatus;
import via.rider.frontend.response.GoogleDirectionsResponse;
import via.rider.infra.analytics.AnalyticsLogger;
import via.rider.infra.logging.ViaLogger;
import via.rider.interfaces.controller.WalkingCallback;
import via.rider.interfaces.controller.WalkingListener;
import via.rider.managers.HeartBeatManager;
import via.rider.model.WalkingRoute;

/**
 * Holds the current pickup and dropoff path state; the route and polyline fields are written only
 * through the listeners built in bindCallbacks.
 */
public class WalkingDirectionsController extends BaseMapController {

    /**
     * Set by bindCallbacks; told when the dropoff path is cleared or shown, but never about pickup
     * changes.
     */
    @Nullable
    private WalkingCallback callback;

    @Nullable
    private WalkingListener pickupListener;

    @Nullable
    private WalkingListener dropoffListener;

    /**
     * Route behind the drawn pickup path; set only when a render passes its policy, and null again
     * after any clear.
     */
    @Nullable
    private WalkingRoute pickupRoute;

    @Nullable
    private WalkingRoute dropoffRoute;

    /**
     * Map polylines owned by this controller; they are removed from the map before being nulled,
     * so a stale path cannot stay on screen.
     */
    @Nullable
    private Polyline pickupPolyline;

    @Nullable
    private Polyline dropoffPolyline;

    WalkingDirectionsController(Activity context, GoogleMap map) {
        super(context, map);
    }

    /**
     * Removes the dropoff polyline if present, resets both dropoff fields, then notifies the
     * callback, so the callback hears of every clear, even when nothing was drawn.
     */
    private void clearDropoffRoute() {
        // Clear existing walking path polyline
        if (dropoffPolyline != null) {
            logger.debug("Dropoff Walking Route Cleared");
            dropoffPolyline.remove();
        }

        dropoffPolyline = null;
        dropoffRoute = null;

        callback.onDropoffRouteCleared();
    }

    /**
     * Same as the dropoff clear but without notifying the callback.
     */
    private void clearPickupRoute() {
        // Clear existing walking path polyline
        if (pickupPolyline != null) {
            logger.debug("Pickup Walking Route Cleared");
            pickupPolyline.remove();
        }

        pickupPolyline = null;
        pickupRoute = null;
    }

    /**
     * Wires renderer events into this controller. Both listeners forward onRouteProcessed to the
     * same routeCallback, which fires once per render before the old path is cleared, whether or
     * not a new one gets drawn.
     */
    void bindCallbacks(WalkingPathRenderer.RouteCallback routeCallback, WalkingCallback callback) {
        this.callback = callback;

        pickupListener = new WalkingListener() {
            @Override
            public void onRouteProcessed() {
                routeCallback.onComplete();
            }

            @Override
            public void onPolylineAdded(Polyline polyline) {
                pickupPolyline = polyline;
            }

            @Override
            public void onRouteShown() {
                // do nothing
            }

            @Override
            public void onRouteSet(@NonNull WalkingRoute route) {
                pickupRoute = route;
            }

            @Override
            public void clearRoute() {
                clearPickupRoute();
            }
        };

        dropoffListener = new WalkingListener() {
            @Override
            public void onRouteProcessed() {
                routeCallback.onComplete();
            }

            @Override
            public void onPolylineAdded(Polyline polyline) {
                dropoffPolyline = polyline;
            }

            @Override
            public void onRouteShown() {
                WalkingDirectionsController.this.callback.onDropoffRouteShown();
            }

            @Override
            public void onRouteSet(@NonNull WalkingRoute route) {
                dropoffRoute = route;
            }

            @Override
            public void clearRoute() {
                clearDropoffRoute();
            }
        };
    }

    /**
     * Reports a change whenever nothing is drawn. Otherwise it compares exact LatLng equality, so
     * a destination that differs only in a far decimal place still counts as changed.
     */
    public boolean isDestinationChanged(LatLng destinationLatLng) {
        // Always return true if no route polyline exists
        if (dropoffPolyline == null) {
            return true;
        }

        // Always return true if no route drawn
        if (dropoffRoute == null) {
            return true;
        }

        // Return true if the destination coordinates differ
        return !dropoffRoute.getDestination().equals(destinationLatLng);
    }

    /**
     * Deletes existing dropoff walking route path, creates new walking polyline
     *
     * @param route Walking Route object
     */
    void drawDropoffRoute(@Nullable WalkingRoute route, boolean boarded) {
        // A null route only clears the dropoff path, which also notifies the callback.
        if (route == null) {
            clearDropoffRoute();
        } else {
            // onRouteReady runs only after a path was actually drawn; by then the renderer's
            // length field holds the measured meters that are logged beside the 30 m threshold.
            new WalkingPathRenderer(context, map, new DropoffWalkingPolicy(boarded)) {
                @Override
                public void onRouteReady(@Nullable WalkingRoute route, @NonNull List<LatLng> routePoints) {
                    HashMap<String, String> attributes = new HashMap<String, String>() {{
                        put("distance_meters", String.valueOf(length));
                        put("threshold_distance", String.valueOf(DropoffWalkingPolicy.REQUIRED_MIN_DISTANCE));
                    }};

                    // log event to AnalyticsLogger
                    AnalyticsLogger.logCustomProperty(
                        "walk_to_destination_impression",
                        MParticle.EventType.Other,
                        attributes
                    );
                }
            }.renderRoute(route, dropoffListener);
        }
    }

    /**
     * Deletes existing route path, creates new walking polyline
     *
     * @param route Walking Route object
     */
    void drawPickupRoute(@Nullable WalkingRoute route) {
        if (route == null) {
            clearPickupRoute();
        } else {
            // The pickup renderer draws the same way but logs nothing once the path is ready.
            new WalkingPathRenderer(context, map, new PickupWalkingPolicy()) {
                @Override
                public void onRouteReady(@Nullable WalkingRoute route, @NonNull List<LatLng> routePoints) {
                    // log nothing
                }
            }.renderRoute(route, pickupListener);
        }
    }

    /**
     * The first non-null fix is only stored as the baseline. Later fixes are forwarded only when
     * they move far enough, and the baseline advances only on forwarding, so small moves add up
     * until one passes the threshold.
     */
    public abstract static class WalkingLocationListener implements LocationListener {
        private static final ViaLogger logger = ViaLogger.getLogger(WalkingLocationListener.class);

        private Location lastLocation;

        private boolean isMovedSignificantly(@NonNull Location newLocation) {
            double distance = SphericalUtil.computeDistanceBetween(
                    toLatLng(newLocation),
                    toLatLng(lastLocation)
            );

            logger.debug("Walking map: location updates: distance = " + distance + "; accuracy = " + newLocation.getAccuracy());

            // Subtracting accuracy discounts GPS jitter: 70 m moved at 15 m accuracy gives 55 and
            // is forwarded, while at 25 m accuracy it gives 45 and is ignored.
            return distance - newLocation.getAccuracy() >= 50;
        }

        protected LatLng toLatLng(@NonNull Location location) {
            return new LatLng(location.getLatitude(), location.getLongitude());
        }

        @Override
        public void onLocationChanged(@Nullable Location newLocation) {
            logger.debug("Walking map: location updates: onLocationChanged(" + newLocation + ")");

            // Null fixes are ignored and leave the baseline as it was.
            if (newLocation != null) {
                if (lastLocation == null) {
                    lastLocation = newLocation;
                } else {
                    if (isMovedSignificantly(newLocation)) {
                        logger.debug("Walking map: update new location = " + newLocation);

                        onLocationUpdated(newLocation);

                        lastLocation = newLocation;
                    }
                }
            }
        }

        public abstract void onLocationUpdated(Location newLocation);
    }

    public abstract static class WalkingPathRenderer {
        protected static final ViaLogger logger = ViaLogger.getLogger(WalkingPathRenderer.class);

        /**
         * Dot followed by a 7 px gap, giving the dotted look of every walking path.
         */
        private static final List<PatternItem> pattern = Arrays.asList(
                new Dot(),
                new Gap(7)
        );

        @NonNull
        protected final Context context;
        @NonNull private final GoogleMap map;
        @NonNull private final WalkingPolicy policy;
        /**
         * Meters along the last rendered points; set in renderRoute before onRouteReady, so
         * subclass overrides can read it there.
         */
        protected double length;

        WalkingPathRenderer(@NonNull Context context, @NonNull GoogleMap map, @NonNull WalkingPolicy policy) {
            this.context = context;
            this.map = map;
            this.policy = policy;
        }

        /**
         * Used when no encoded polyline gives points: takes each non-null step's start, then the
         * last non-null step's end, giving straight segments. Three steps give four points; an
         * empty or all-null list gives no points.
         */
        private static List<LatLng> fallbackPoints(@NonNull List<DirectionsStep> steps) {
            List<LatLng> list = new ArrayList<>();

            if (steps.isEmpty()) {
                return list;
            }

            DirectionsStep lastStep = null;

            for (DirectionsStep step : steps) {
                if (step != null) {
                    ViaLatLng startLocation = step.getStartLoc();

                    list.add(new LatLng(startLocation.getLat(), startLocation.getLng()));
                    lastStep = step;
                }
            }

            if (lastStep == null) {
                return list;
            }

            ViaLatLng endLocation = lastStep.getEndLoc();

            list.add(new LatLng(endLocation.getLat(), endLocation.getLng()));

            return list;
        }

        /**
         * Gets route Points from Walking API Response Object
         *
         * @param steps routes from Walking API
         * @return Polyline Points
         */
        private static List<LatLng> decodePolylinePoints(@NonNull List<DirectionsStep> steps) {
            // Concatenates the decoded points of each step in order; steps with no encoded
            // polyline or empty point strings add nothing.
            List<LatLng> list = new ArrayList<>();

            for (DirectionsStep step : steps) {
                if (step != null && step.getEncodedPolyline() != null) {
                    if (!TextUtils.isEmpty(step.getEncodedPolyline().getPoints())) {
                        list.addAll(PolyUtil.decode(step.getEncodedPolyline().getPoints()));
                    }
                }
            }

            return list;
        }

        private static Polyline createPolyline(Context context, GoogleMap map, List<LatLng> points) {
            PolylineOptions polylineOptions = new PolylineOptions()
                    .pattern(pattern)
                    .addAll(points)
                    .visible(true)
                    .color(ContextCompat.getColor(context, R.color.color_grey60))
                    .width(context.getResources().getDimension(R.dimen.polyline_width))
                    .zIndex(1f);

            return map.addPolyline(polylineOptions);
        }

        /**
         * Reads only the first route's first leg; a missing or empty level at any depth yields an
         * empty list, so nothing gets drawn.
         */
        private static List<DirectionsStep> extractSteps(@NonNull GoogleDirectionsResponse response) {
            List<DirectionsStep> steps = new ArrayList<>();

            List<DirectionsRoute> routes = response.getRoutes();

            if (routes == null || routes.isEmpty()) {
                return steps;
            }

            DirectionsRoute route = routes.get(0);

            if (route == null) {
                return steps;
            }

            List<DirectionsLeg> legs = route.getLegs();

            if (legs == null || legs.isEmpty()) {
                return steps;
            }

            DirectionsLeg leg = legs.get(0);

            if (leg == null) {
                return steps;
            }

            return leg.getSteps();
        }

        /**
         * All three must hold: the policy is enabled, the length is in range, and the ride status
         * from HeartBeatManager matches the policy's status. So pickup paths are drawn only while
         * ACCEPTED and dropoff paths only while BOARDED.
         */
        private boolean isWithinPolicy(double length) {
            return  policy.isEnabled() &&
                    policy.isDistanceValid(length) &&
                    HeartBeatManager.getInstance().getRideStatus() == policy.getRideStatus();
        }

        /**
         * Orders the steps: build points, report processed, clear the old path, then set route,
         * add polyline, show and call onRouteReady if allowed. Clearing must come before
         * onRouteSet, since the clear nulls the route field and would wipe a route set earlier.
         */
        void renderRoute(@NonNull WalkingRoute route, @NonNull WalkingListener listener) {
            List<DirectionsStep> steps = extractSteps(route.getDirectionsResponse());
            List<LatLng> routePoints = decodePolylinePoints(steps);

            // Some time walking path encoded Polyline call return empty route points
            // will consider possibility of this to calculate length
            if (routePoints.isEmpty()) {
                routePoints = fallbackPoints(steps);
            }

            // Sums great-circle segment lengths in meters; an empty list gives 0, which fails both
            // policies' minimum distances.
            length = SphericalUtil.computeLength(routePoints);

            logger.debug("Walking path: length = " + length);

            // clear route on map
            listener.onRouteProcessed();
            listener.clearRoute();

            // render it if the policy allows
            if (isWithinPolicy(length) && !routePoints.isEmpty()) {
                listener.onRouteSet(route);
                listener.onPolylineAdded(createPolyline(context, map, routePoints));
                listener.onRouteShown();

                onRouteReady(route, routePoints);
            } else {
                logger.debug("Clear walking path polyline");
            }
        }

        public abstract void onRouteReady(@Nullable WalkingRoute route, @NonNull List<LatLng> routePoints);

        public interface RouteCallback {
            void onComplete();
        }
    }

    /**
     * Enabled only when the rider has boarded. The length must be strictly over 30 m, so a walk of
     * exactly 30 m is not drawn.
     */
    public static final class DropoffWalkingPolicy implements WalkingPolicy {
        private static final double REQUIRED_MIN_DISTANCE = 30;

        private final boolean boarded;

        @SuppressWarnings("WeakerAccess")
        public DropoffWalkingPolicy(boolean boarded) {
            this.boarded = boarded;
        }

        @Override
        public RideStatus getRideStatus() {
            return RideStatus.BOARDED;
        }

        @SuppressWarnings("SimplifiableIfStatement")
        @Override
        public boolean isEnabled() {
            return boarded;
        }

        @Override
        public boolean isDistanceValid(double length) {
            return length > REQUIRED_MIN_DISTANCE;
        }
    }

    /**
     * Always enabled. Accepts 10 to 1000 m inclusive: 1000 m is drawn, 1000.5 m and 9.9 m are not.
     */
    public static final class PickupWalkingPolicy implements WalkingPolicy {
        @Override
        public RideStatus getRideStatus() {
            return RideStatus.ACCEPTED;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @SuppressWarnings("SimplifiableIfStatement")
        @Override
        public boolean isDistanceValid(double length) {
            return length <= 1000f && length >= 10f;
        }
    }

    /**
     * Rules checked together by isWithinPolicy for each render: on/off state, length range and the
     * ride status that must be current.
     */
    public interface WalkingPolicy {
        boolean isDistanceValid(double length);

        boolean isEnabled();

        RideStatus getRideStatus();
    }
}
