/*
 * Fluent builder of a camera target: each setter returns the same instance so calls chain, and the
 * getters expose what was set.
 */
package via.rider.statemachine.payload;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the camera should go: the locations to show, the zoom and whether to animate.
 */
public class CameraAnimationParams {

    /**
     * Starts empty; addLocation appends in call order, keeping duplicates and nulls, and
     * getLocations hands out this same list rather than a copy.
     */
    private final List<LatLng> locations = new ArrayList<>();
    private boolean animate;
    /**
     * Null until setZoom is called; animate starts false.
     */
    private Float zoom;

    public CameraAnimationParams addLocation(LatLng location) {
        locations.add(location);
        return this;
    }

    public CameraAnimationParams setAnimate(boolean animate) {
        this.animate = animate;
        return this;
    }

    public CameraAnimationParams setZoom(Float zoom) {
        this.zoom = zoom;
        return this;
    }

    public List<LatLng> getLocations() {
        return locations;
    }

    public boolean isAnimate() {
        return animate;
    }

    public Float getZoom() {
        return zoom;
    }
}
