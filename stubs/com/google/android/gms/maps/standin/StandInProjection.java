// Stand-in for the projection that Google Play services' map renderer provides behind
// com.google.android.gms.maps.Projection: a Web Mercator projection of the camera onto the map view,
// taking the map padding into account (bearing and tilt are not projected).
package com.google.android.gms.maps.standin;

import android.graphics.Point;
import android.os.IBinder;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

final class StandInProjection implements IProjectionDelegate {
    /** Size of the world at zoom 0, in dp: one 256 dp tile. */
    static final double TILE_SIZE_DP = 256d;

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final int[] padding;
    private final float density;

    StandInProjection(CameraPosition camera, int width, int height, int[] padding, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.padding = padding;
        this.density = density;
    }

    static double worldSize(float zoom, float density) {
        return TILE_SIZE_DP * density * Math.pow(2, zoom);
    }

    /** Mercator x in [0, 1). */
    static double mercatorX(double longitude) {
        return (longitude + 180d) / 360d;
    }

    /** Mercator y in [0, 1], 0 at the north edge. */
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng fromMercator(double x, double y) {
        double longitude = x * 360d - 180d;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, longitude);
    }

    /** Screen x of the camera target: the middle of the padded area. */
    double centerX() {
        return padding[0] + (width - padding[0] - padding[2]) / 2d;
    }

    double centerY() {
        return padding[1] + (height - padding[1] - padding[3]) / 2d;
    }

    Point toPoint(LatLng latLng) {
        double world = worldSize(camera.zoom, density);
        double dx = mercatorX(latLng.longitude) - mercatorX(camera.target.longitude);
        // The shorter way round the antimeridian
        if (dx > 0.5) dx -= 1;
        if (dx < -0.5) dx += 1;
        double dy = mercatorY(latLng.latitude) - mercatorY(camera.target.latitude);
        return new Point((int) Math.round(centerX() + dx * world), (int) Math.round(centerY() + dy * world));
    }

    LatLng toLatLng(double screenX, double screenY) {
        double world = worldSize(camera.zoom, density);
        double x = mercatorX(camera.target.longitude) + (screenX - centerX()) / world;
        double y = mercatorY(camera.target.latitude) + (screenY - centerY()) / world;
        x = x - Math.floor(x);
        return fromMercator(x, Math.max(0d, Math.min(1d, y)));
    }

    @Override
    public IObjectWrapper toScreenLocation(LatLng latLng) {
        return ObjectWrapper.wrap(toPoint(latLng));
    }

    @Override
    public IObjectWrapper toScreenLocationWithAltitude(LatLng latLng, float altitude) {
        return toScreenLocation(latLng);
    }

    @Override
    public LatLng fromScreenLocation(IObjectWrapper point) {
        Point p = ObjectWrapper.unwrap(point);
        return toLatLng(p.x, p.y);
    }

    @Override
    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = toLatLng(0, height);
        LatLng nearRight = toLatLng(width, height);
        LatLng farLeft = toLatLng(0, 0);
        LatLng farRight = toLatLng(width, 0);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}
