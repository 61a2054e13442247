package via.rider.statemachine.eventhandlers;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

import via.rider.features.service_area.module.PolygonsUpdateDelegateModule;
import via.rider.features.service_area.usecase.LocationPolygonUseCase;
import via.rider.features.service_area.usecase.ServicePolygonUseCase;
import via.rider.frontend.entity.location.ViaLatLng;
import via.rider.repository.repository.RepositoriesContainer;
import via.rider.statemachine.TripStateMachine;
import via.rider.util.LastKnownLocationProvider;
import via.statemachine.State;
import via.statemachine.StateMachine;

/**
 * Base of the trip event handlers: the machine they build states on and the app's repositories.
 */
public abstract class BaseEventHandler {

    private final StateMachine stateMachine;

    protected BaseEventHandler(@NonNull StateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    protected BaseEventHandler() {
        this(TripStateMachine.getInstance());
    }

    @NonNull
    public StateMachine getStateMachine() {
        return stateMachine;
    }

    @NonNull
    protected RepositoriesContainer getRepositoriesContainer() {
        return RepositoriesContainer.getInstance();
    }

    /**
     * The managers (settings and others) are held by the repositories container.
     */
    @NonNull
    protected RepositoriesContainer getManagersProvider() {
        return RepositoriesContainer.getInstance();
    }

    protected <S extends State> S buildState(@NonNull State.Builder<S> builder) {
        return stateMachine.buildState(builder);
    }

    protected <S extends State> S buildState(@NonNull Class<S> stateClass, Object payload) {
        return stateMachine.buildState(State.<S>builder(stateClass).setPayload(payload));
    }

    /**
     * Without a payload of its own: a reused state keeps its payload, a new one takes the current
     * state's payload.
     */
    protected <S extends State> S buildState(@NonNull Class<S> stateClass, boolean reuseLastState) {
        return stateMachine.buildState(State.<S>builder(stateClass).setReuseLastState(reuseLastState));
    }

    protected <S extends State> S buildState(@NonNull Class<S> stateClass, Object payload, boolean reuseLastState) {
        return stateMachine.buildState(State.<S>builder(stateClass).setPayload(payload).setReuseLastState(reuseLastState));
    }

    /**
     * Whether the point lies inside the service area (the zone checks of the idle handlers).
     */
    protected boolean isInZone(double lat, double lng) {
        return new LocationPolygonUseCase(PolygonsUpdateDelegateModule.providePolygonsUpdateDelegate())
                .invoke(new LatLng(lat, lng));
    }

    protected boolean isLocationInZone(double lat, double lng) {
        return isInZone(lat, lng);
    }

    /**
     * History entries are offered only where a ride can go: inside the service area.
     */
    protected boolean isWithinDistance(double lat, double lng) {
        return isInZone(lat, lng);
    }

    /**
     * The straight-line distance between the points in metres.
     */
    protected float distanceBetween(@NonNull ViaLatLng from, @NonNull ViaLatLng to) {
        float[] results = new float[1];
        Location.distanceBetween(from.getLat(), from.getLng(), to.getLat(), to.getLng(), results);
        return results[0];
    }

    @Nullable
    protected ViaLatLng getLastKnownLatLng() {
        Location location = LastKnownLocationProvider.Companion.getInstance().getLastKnownLocation();
        return location == null ? null : new ViaLatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * Whether the point lies inside a polygon picked by hand, such as an airport.
     */
    protected boolean isWithinAirportZone(double lat, double lng) {
        return new ServicePolygonUseCase(PolygonsUpdateDelegateModule.providePolygonsUpdateDelegate())
                .invoke(new LatLng(lat, lng)) != null;
    }
}
