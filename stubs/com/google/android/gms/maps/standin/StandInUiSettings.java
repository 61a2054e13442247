// Stand-in for the UI settings delegate that Google Play services' map renderer provides behind
// com.google.android.gms.maps.UiSettings: the switches, kept in memory.
package com.google.android.gms.maps.standin;

import android.os.IBinder;

import com.google.android.gms.maps.internal.IUiSettingsDelegate;

final class StandInUiSettings implements IUiSettingsDelegate {
    private boolean compass = true;
    private boolean indoorLevelPicker = true;
    private boolean mapToolbar = true;
    private boolean myLocationButton = true;
    private boolean rotateGestures = true;
    private boolean scrollGestures = true;
    private boolean scrollGesturesDuringRotateOrZoom = true;
    private boolean tiltGestures = true;
    private boolean zoomControls = false;
    private boolean zoomGestures = true;

    /**
     * Each setter only stores its flag, so nothing on screen or in gesture handling changes, where
     * a Google map shows or hides the control or takes or ignores the gesture.
     */
    @Override
    public void setAllGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
        scrollGestures = enabled;
        tiltGestures = enabled;
        zoomGestures = enabled;
    }

    @Override public void setCompassEnabled(boolean enabled) { compass = enabled; }
    @Override public void setIndoorLevelPickerEnabled(boolean enabled) { indoorLevelPicker = enabled; }
    @Override public void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }
    @Override public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
    @Override public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }
    @Override public void setScrollGesturesEnabled(boolean enabled) { scrollGestures = enabled; }
    @Override public void setScrollGesturesEnabledDuringRotateOrZoom(boolean enabled) { scrollGesturesDuringRotateOrZoom = enabled; }
    @Override public void setTiltGesturesEnabled(boolean enabled) { tiltGestures = enabled; }
    @Override public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
    @Override public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
    @Override public boolean isCompassEnabled() { return compass; }
    @Override public boolean isIndoorLevelPickerEnabled() { return indoorLevelPicker; }
    @Override public boolean isMapToolbarEnabled() { return mapToolbar; }
    @Override public boolean isMyLocationButtonEnabled() { return myLocationButton; }
    @Override public boolean isRotateGesturesEnabled() { return rotateGestures; }
    @Override public boolean isScrollGesturesEnabled() { return scrollGestures; }
    @Override public boolean isScrollGesturesEnabledDuringRotateOrZoom() { return scrollGesturesDuringRotateOrZoom; }
    @Override public boolean isTiltGesturesEnabled() { return tiltGestures; }
    @Override public boolean isZoomControlsEnabled() { return zoomControls; }
    @Override public boolean isZoomGesturesEnabled() { return zoomGestures; }

    @Override
    public IBinder asBinder() {
        // Null here; the Play services delegate is a Binder and returns a binder.
        return null;
    }
}
