// Stand-in for the camera update factory delegate that Google Play services provides behind
// com.google.android.gms.maps.CameraUpdateFactory.
package com.google.android.gms.maps.standin;

import android.graphics.Point;
import android.os.IBinder;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

final class StandInCameraUpdateFactory implements ICameraUpdateFactoryDelegate {

    private static IObjectWrapper move(CameraMove move) {
        return ObjectWrapper.wrap(move);
    }

    private static CameraPosition withTarget(CameraPosition camera, LatLng target) {
        return new CameraPosition.Builder(camera).target(target).build();
    }

    private static CameraPosition withZoom(CameraPosition camera, float zoom) {
        return new CameraPosition.Builder(camera).zoom(zoom).build();
    }

    @Override
    public IObjectWrapper newCameraPosition(CameraPosition cameraPosition) {
        return move(map -> cameraPosition);
    }

    @Override
    public IObjectWrapper newLatLng(LatLng latLng) {
        return move(map -> withTarget(map.getCameraPosition(), latLng));
    }

    @Override
    public IObjectWrapper newLatLngBounds(LatLngBounds bounds, int padding) {
        return move(map -> {
            if (map.getViewWidth() == 0 || map.getViewHeight() == 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                        + "Most likely, layout has not yet occured for the map view.");
            }
            return map.fitBounds(bounds, map.getViewWidth(), map.getViewHeight(), padding, true);
        });
    }

    @Override
    public IObjectWrapper newLatLngBoundsWithSize(LatLngBounds bounds, int width, int height, int padding) {
        return move(map -> map.fitBounds(bounds, width, height, padding, false));
    }

    @Override
    public IObjectWrapper newLatLngZoom(LatLng latLng, float zoom) {
        return move(map -> withZoom(withTarget(map.getCameraPosition(), latLng), zoom));
    }

    @Override
    public IObjectWrapper scrollBy(float xPixel, float yPixel) {
        return move(map -> {
            StandInProjection projection = map.projection();
            return withTarget(map.getCameraPosition(),
                    projection.toLatLng(projection.centerX() + xPixel, projection.centerY() + yPixel));
        });
    }

    @Override
    public IObjectWrapper zoomBy(float amount) {
        return move(map -> withZoom(map.getCameraPosition(), map.getCameraPosition().zoom + amount));
    }

    @Override
    public IObjectWrapper zoomByWithFocus(float amount, int x, int y) {
        return move(map -> map.zoomAround(new Point(x, y), map.getCameraPosition().zoom + amount));
    }

    @Override
    public IObjectWrapper zoomIn() {
        return zoomBy(1f);
    }

    @Override
    public IObjectWrapper zoomOut() {
        return zoomBy(-1f);
    }

    @Override
    public IObjectWrapper zoomTo(float zoom) {
        return move(map -> withZoom(map.getCameraPosition(), zoom));
    }

    /**
     * Returns null, whereas the delegate Play services supplies is backed by a binder.
     */
    @Override
    public IBinder asBinder() {
        return null;
    }
}
