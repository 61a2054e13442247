// Stand-in for the map renderer that Google Play services provides behind
// com.google.android.gms.maps.GoogleMap (its IGoogleMapDelegate). It keeps markers, polylines, polygons,
// circles, the camera, padding, style and listeners in memory, moves the camera on camera updates and
// fires the camera listeners on the main looper as the renderer does: move started, move, then idle.
// An animation lands after its duration; a new update or stopAnimation cancels one that has not landed.
package com.google.android.gms.maps.standin;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzaa;
import com.google.android.gms.internal.maps.zzag;
import com.google.android.gms.internal.maps.zzaw;
import com.google.android.gms.internal.maps.zzu;
import com.google.android.gms.internal.maps.zzx;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.ILocationSourceDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzab;
import com.google.android.gms.maps.internal.zzad;
import com.google.android.gms.maps.internal.zzaf;
import com.google.android.gms.maps.internal.zzah;
import com.google.android.gms.maps.internal.zzal;
import com.google.android.gms.maps.internal.zzan;
import com.google.android.gms.maps.internal.zzap;
import com.google.android.gms.maps.internal.zzar;
import com.google.android.gms.maps.internal.zzat;
import com.google.android.gms.maps.internal.zzav;
import com.google.android.gms.maps.internal.zzax;
import com.google.android.gms.maps.internal.zzaz;
import com.google.android.gms.maps.internal.zzbb;
import com.google.android.gms.maps.internal.zzbd;
import com.google.android.gms.maps.internal.zzbf;
import com.google.android.gms.maps.internal.zzbh;
import com.google.android.gms.maps.internal.zzbj;
import com.google.android.gms.maps.internal.zzbw;
import com.google.android.gms.maps.internal.zzd;
import com.google.android.gms.maps.internal.zzi;
import com.google.android.gms.maps.internal.zzn;
import com.google.android.gms.maps.internal.zzp;
import com.google.android.gms.maps.internal.zzr;
import com.google.android.gms.maps.internal.zzt;
import com.google.android.gms.maps.internal.zzv;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.FeatureLayerOptions;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public final class StandInMap implements IGoogleMapDelegate {
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static final int DEFAULT_ANIMATION_MS = 300;

    private static StandInMap current;

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final StandInUiSettings uiSettings = new StandInUiSettings();
    private final List<StandInMarker> markers = new ArrayList<>();
    private final List<StandInPolyline> polylines = new ArrayList<>();
    private final List<StandInPolygon> polygons = new ArrayList<>();
    private final List<StandInCircle> circles = new ArrayList<>();
    private int nextMarkerId;
    private int nextPolylineId;
    private int nextPolygonId;
    private int nextCircleId;

    private CameraPosition camera = new CameraPosition(new LatLng(0d, 0d), MIN_ZOOM, 0f, 0f);
    private final int[] padding = new int[4];
    private float minZoomPreference = MIN_ZOOM;
    private float maxZoomPreference = MAX_ZOOM;
    private LatLngBounds cameraTargetBounds;
    private PendingMove pendingMove;

    private int mapType = GoogleMap.MAP_TYPE_NORMAL;
    private int mapColorScheme;
    private MapStyleOptions mapStyle;
    private boolean buildingsEnabled = true;
    private boolean indoorEnabled = true;
    private boolean trafficEnabled;
    private boolean myLocationEnabled;
    private Location myLocation;
    private ILocationSourceDelegate locationSource;
    private StandInMarker infoWindowMarker;
    private Object infoWindowView;

    private zzv onCameraMoveStarted;
    private zzt onCameraMove;
    private zzr onCameraMoveCanceled;
    private zzp onCameraIdle;
    private zzn onCameraChange;
    private zzan onMapClick;
    private zzav onMarkerClick;
    private zzad onInfoWindowClick;
    private zzi infoWindowAdapter;
    private zzbh onPolygonClick;
    private zzbj onPolylineClick;
    private zzbb onMyLocationChange;

    private StandInMap(View view) {
        this.view = view;
    }

    /** Sets the stand-in delegates behind CameraUpdateFactory and BitmapDescriptorFactory. */
    public static void initialize() {
        CameraUpdateFactory.zza(new StandInCameraUpdateFactory());
        BitmapDescriptorFactory.zza(new StandInBitmapDescriptorFactory());
    }

    /** A GoogleMap drawn on the given view. */
    public static GoogleMap create(View view) {
        initialize();
        current = new StandInMap(view);
        return new GoogleMap(current);
    }

    /** The map created last, for tests to read back and to play the rider's gestures. */
    public static StandInMap current() {
        return current;
    }

    public List<StandInMarker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<StandInPolyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public List<StandInPolygon> getPolygons() {
        return new ArrayList<>(polygons);
    }

    public List<StandInCircle> getCircles() {
        return new ArrayList<>(circles);
    }

    /** Left, top, right, bottom. */
    public int[] getPadding() {
        return padding.clone();
    }

    public MapStyleOptions getMapStyle() {
        return mapStyle;
    }

    /** The view the info window adapter gave for the marker whose info window is shown. */
    public Object getInfoWindowView() {
        return infoWindowView;
    }

    /** The rider drags the map so that its camera target becomes the given point. */
    public void dragTo(LatLng target) {
        cancelPendingMove();
        fireMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
        camera = clamp(new CameraPosition.Builder(camera).target(target).build());
        fireMove();
        fireIdle();
    }

    /** The rider pinches the map to the given zoom level, keeping its target. */
    public void pinchTo(float zoom) {
        cancelPendingMove();
        fireMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
        camera = clamp(new CameraPosition.Builder(camera).zoom(zoom).build());
        fireMove();
        fireIdle();
    }

    /** The rider taps the map at the given point. */
    public void clickMap(LatLng point) {
        if (onMapClick != null) {
            call(() -> onMapClick.zzb(point));
        }
    }

    /** The rider taps a marker: the click listener decides, otherwise the info window opens and the camera follows. */
    public void clickMarker(StandInMarker marker) {
        if (onMarkerClick != null && callForResult(() -> onMarkerClick.zzb(marker))) {
            return;
        }
        showInfoWindow(marker);
        animateCameraWithDurationAndCallback(
                ObjectWrapper.wrap((CameraMove) map -> new CameraPosition.Builder(camera).target(marker.getPosition()).build()),
                DEFAULT_ANIMATION_MS, null);
    }

    public void clickPolyline(StandInPolyline polyline) {
        if (onPolylineClick != null) {
            call(() -> onPolylineClick.zzb(polyline));
        }
    }

    public void clickPolygon(StandInPolygon polygon) {
        if (onPolygonClick != null) {
            call(() -> onPolygonClick.zzb(polygon));
        }
    }

    public void clickInfoWindow() {
        if (onInfoWindowClick != null && infoWindowMarker != null) {
            call(() -> onInfoWindowClick.zzb(infoWindowMarker));
        }
    }

    int getViewWidth() {
        return view.getWidth();
    }

    int getViewHeight() {
        return view.getHeight();
    }

    StandInProjection projection() {
        return new StandInProjection(camera, view.getWidth(), view.getHeight(), padding.clone(),
                view.getResources().getDisplayMetrics().density);
    }

    CameraPosition fitBounds(LatLngBounds bounds, int width, int height, int boundsPadding, boolean withMapPadding) {
        float density = view.getResources().getDisplayMetrics().density;
        double x1 = StandInProjection.mercatorX(bounds.southwest.longitude);
        double x2 = StandInProjection.mercatorX(bounds.northeast.longitude);
        if (x2 < x1) x2 += 1;
        double y1 = StandInProjection.mercatorY(bounds.northeast.latitude);
        double y2 = StandInProjection.mercatorY(bounds.southwest.latitude);
        double availableWidth = width - 2d * boundsPadding - (withMapPadding ? padding[0] + padding[2] : 0);
        double availableHeight = height - 2d * boundsPadding - (withMapPadding ? padding[1] + padding[3] : 0);
        double zoom0 = StandInProjection.worldSize(0f, density);
        double scale = Math.min(availableWidth / Math.max((x2 - x1) * zoom0, 1e-9),
                availableHeight / Math.max((y2 - y1) * zoom0, 1e-9));
        float zoom = (float) (Math.log(Math.max(scale, 1e-9)) / Math.log(2));
        double x = (x1 + x2) / 2;
        return new CameraPosition(StandInProjection.fromMercator(x - Math.floor(x), (y1 + y2) / 2), zoom, 0f, 0f);
    }

    CameraPosition zoomAround(Point focus, float zoom) {
        LatLng focusLatLng = projection().toLatLng(focus.x, focus.y);
        CameraPosition zoomed = clamp(new CameraPosition.Builder(camera).zoom(zoom).build());
        StandInProjection projection = projection();
        double world = StandInProjection.worldSize(zoomed.zoom, view.getResources().getDisplayMetrics().density);
        double x = StandInProjection.mercatorX(focusLatLng.longitude) - (focus.x - projection.centerX()) / world;
        double y = StandInProjection.mercatorY(focusLatLng.latitude) - (focus.y - projection.centerY()) / world;
        return new CameraPosition.Builder(zoomed)
                .target(StandInProjection.fromMercator(x - Math.floor(x), Math.max(0d, Math.min(1d, y))))
                .build();
    }

    void remove(StandInMarker marker) {
        markers.remove(marker);
        if (infoWindowMarker == marker) {
            infoWindowMarker = null;
            infoWindowView = null;
        }
    }

    void remove(StandInPolyline polyline) {
        polylines.remove(polyline);
    }

    void remove(StandInPolygon polygon) {
        polygons.remove(polygon);
    }

    void remove(StandInCircle circle) {
        circles.remove(circle);
    }

    void showInfoWindow(StandInMarker marker) {
        if (infoWindowMarker != null) {
            infoWindowMarker.setInfoWindowShown(false);
        }
        infoWindowMarker = marker;
        marker.setInfoWindowShown(true);
        infoWindowView = null;
        if (infoWindowAdapter != null) {
            IObjectWrapper window = callForObject(() -> infoWindowAdapter.zzb(marker));
            if (ObjectWrapper.unwrap(window) == null) {
                window = callForObject(() -> infoWindowAdapter.zzc(marker));
            }
            // With no adapter, or with one that gives no view from either call, the info window
            // view stays null. No default window with the marker's title and snippet is built,
            // unlike GoogleMap, which falls back to such a window.
            infoWindowView = ObjectWrapper.unwrap(window);
        }
    }

    private CameraPosition clamp(CameraPosition position) {
        float zoom = Math.max(Math.max(MIN_ZOOM, minZoomPreference), Math.min(Math.min(MAX_ZOOM, maxZoomPreference), position.zoom));
        LatLng target = position.target;
        if (cameraTargetBounds != null && !cameraTargetBounds.contains(target)) {
            target = new LatLng(
                    Math.max(cameraTargetBounds.southwest.latitude, Math.min(cameraTargetBounds.northeast.latitude, target.latitude)),
                    Math.max(cameraTargetBounds.southwest.longitude, Math.min(cameraTargetBounds.northeast.longitude, target.longitude)));
        }
        return new CameraPosition(target, zoom, position.tilt, position.bearing);
    }

    private CameraPosition targetOf(IObjectWrapper update) {
        CameraMove move = ObjectWrapper.unwrap(update);
        return clamp(move.target(this));
    }

    private void cancelPendingMove() {
        PendingMove move = pendingMove;
        if (move != null) {
            pendingMove = null;
            handler.removeCallbacks(move.start);
            handler.removeCallbacks(move.finish);
            if (move.started && onCameraMoveCanceled != null) {
                call(onCameraMoveCanceled::zzb);
            }
            if (move.callback != null) {
                call(move.callback::zzb);
            }
        }
    }

    private void fireMoveStarted(int reason) {
        if (onCameraMoveStarted != null) {
            call(() -> onCameraMoveStarted.zzb(reason));
        }
    }

    private void fireMove() {
        if (onCameraMove != null) {
            call(onCameraMove::zzb);
        }
    }

    private void fireIdle() {
        if (onCameraIdle != null) {
            call(onCameraIdle::zzb);
        }
        if (onCameraChange != null) {
            CameraPosition position = camera;
            call(() -> onCameraChange.zzb(position));
        }
    }

    private void activateLocationSource() {
        call(() -> locationSource.activate(new com.google.android.gms.maps.internal.zzaj() {
            @Override
            public void zzd(Location location) {
                myLocation = location;
                if (onMyLocationChange != null) {
                    call(() -> onMyLocationChange.zzb(ObjectWrapper.wrap(location)));
                }
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        }));
    }

    private interface RemoteCall {
        void run() throws android.os.RemoteException;
    }

    private interface RemoteQuery<T> {
        T get() throws android.os.RemoteException;
    }

    // The listeners are the client's own wrappers, which never throw RemoteException in-process.
    private static void call(RemoteCall call) {
        try {
            call.run();
        } catch (android.os.RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean callForResult(RemoteQuery<Boolean> query) {
        return callForObject(query);
    }

    private static <T> T callForObject(RemoteQuery<T> query) {
        try {
            return query.get();
        } catch (android.os.RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    private final class PendingMove {
        private final CameraPosition target;
        private final zzd callback;
        private boolean started;
        private final Runnable start = this::start;
        private final Runnable finish = this::finish;

        private PendingMove(CameraPosition target, zzd callback) {
            this.target = target;
            this.callback = callback;
        }

        private void start() {
            started = true;
            fireMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }

        private void finish() {
            pendingMove = null;
            camera = target;
            // The camera jumps straight from its start to the target here, with a single move
            // event. Until then, getCameraPosition still reports the start. GoogleMap instead
            // passes the camera through intermediate positions and calls the move listener
            // repeatedly during the animation.
            fireMove();
            if (callback != null) {
                call(callback::zzc);
            }
            fireIdle();
        }
    }

    // Camera

    @Override
    public CameraPosition getCameraPosition() {
        return camera;
    }

    @Override
    public void moveCamera(IObjectWrapper update) {
        CameraPosition target = targetOf(update);
        cancelPendingMove();
        camera = target;
        handler.post(() -> {
            fireMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
            fireMove();
            fireIdle();
        });
    }

    @Override
    public void animateCamera(IObjectWrapper update) {
        animateCameraWithDurationAndCallback(update, DEFAULT_ANIMATION_MS, null);
    }

    @Override
    public void animateCameraWithCallback(IObjectWrapper update, zzd callback) {
        animateCameraWithDurationAndCallback(update, DEFAULT_ANIMATION_MS, callback);
    }

    @Override
    public void animateCameraWithDurationAndCallback(IObjectWrapper update, int durationMs, zzd callback) {
        CameraPosition target = targetOf(update);
        cancelPendingMove();
        PendingMove move = new PendingMove(target, callback);
        pendingMove = move;
        handler.post(move.start);
        handler.postDelayed(move.finish, durationMs);
    }

    @Override
    public void stopAnimation() {
        cancelPendingMove();
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    @Override
    public float getMaxZoomLevel() {
        // Fixed at 21 whatever the camera position, map type or zoom preferences. GoogleMap
        // reports the maximum for the current camera position and map type, which can be lower,
        // for instance with satellite tiles.
        return MAX_ZOOM;
    }

    @Override
    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    @Override
    public void setMaxZoomPreference(float maxZoom) {
        maxZoomPreference = maxZoom;
    }

    @Override
    public void setMinZoomPreference(float minZoom) {
        minZoomPreference = minZoom;
    }

    @Override
    public void resetMinMaxZoomPreference() {
        minZoomPreference = MIN_ZOOM;
        maxZoomPreference = MAX_ZOOM;
    }

    @Override
    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        cameraTargetBounds = bounds;
    }

    @Override
    public IProjectionDelegate getProjection() {
        return projection();
    }

    @Override
    public IUiSettingsDelegate getUiSettings() {
        return uiSettings;
    }

    // Shapes

    @Override
    public com.google.android.gms.internal.maps.zzaj addMarker(MarkerOptions options) {
        StandInMarker marker = new StandInMarker(this, "m" + nextMarkerId++, options);
        markers.add(marker);
        return marker;
    }

    @Override
    public com.google.android.gms.internal.maps.zzar addPolyline(PolylineOptions options) {
        StandInPolyline polyline = new StandInPolyline(this, "pl" + nextPolylineId++, options);
        polylines.add(polyline);
        return polyline;
    }

    @Override
    public com.google.android.gms.internal.maps.zzao addPolygon(PolygonOptions options) {
        StandInPolygon polygon = new StandInPolygon(this, "pg" + nextPolygonId++, options);
        polygons.add(polygon);
        return polygon;
    }

    @Override
    public com.google.android.gms.internal.maps.zzn addCircle(CircleOptions options) {
        StandInCircle circle = new StandInCircle(this, "ci" + nextCircleId++, options);
        circles.add(circle);
        return circle;
    }

    @Override
    public void clear() {
        markers.clear();
        polylines.clear();
        polygons.clear();
        circles.clear();
        infoWindowMarker = null;
        infoWindowView = null;
    }

    @Override
    public zzx addGroundOverlay(GroundOverlayOptions options) {
        throw new UnsupportedOperationException("Ground overlays are not kept by the map stand-in");
    }

    @Override
    public zzaw addTileOverlay(TileOverlayOptions options) {
        throw new UnsupportedOperationException("Tile overlays are not kept by the map stand-in");
    }

    @Override
    public zzu getFeatureLayer(FeatureLayerOptions options) {
        throw new UnsupportedOperationException("Feature layers are not kept by the map stand-in");
    }

    @Override
    public zzaa getFocusedBuilding() {
        // Always null here. GoogleMap gives the building that its indoor maps currently focus, if
        // any.
        return null;
    }

    @Override
    public zzag getMapCapabilities() {
        throw new UnsupportedOperationException("Map capabilities are not kept by the map stand-in");
    }

    // Map settings

    @Override
    public int getMapType() {
        return mapType;
    }

    @Override
    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    @Override
    public int getMapColorScheme() {
        return mapColorScheme;
    }

    @Override
    public void setMapColorScheme(int mapColorScheme) {
        this.mapColorScheme = mapColorScheme;
    }

    @Override
    public boolean setMapStyle(MapStyleOptions style) {
        mapStyle = style;
        // Always true, and the style is never parsed. GoogleMap returns false when it finds
        // problems in the style, such as JSON it cannot parse.
        return true;
    }

    @Override
    public void setContentDescription(String description) {
        view.setContentDescription(description);
    }

    @Override
    public boolean isBuildingsEnabled() {
        return buildingsEnabled;
    }

    @Override
    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    @Override
    public boolean isIndoorEnabled() {
        return indoorEnabled;
    }

    @Override
    public boolean setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
        // Always true here. GoogleMap returns false when indoor maps cannot be enabled on this
        // map, as when another map already shows them.
        return true;
    }

    @Override
    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    @Override
    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    @Override
    public void setWatermarkEnabled(boolean enabled) {
    }

    @Override
    public boolean useViewLifecycleWhenInFragment() {
        return false;
    }

    // My location

    @Override
    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    @Override
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        // With no location source set, nothing is ever activated, so getMyLocation stays null even
        // with my location enabled. GoogleMap falls back to its built-in location provider when
        // the source is null.
        if (enabled != myLocationEnabled && locationSource != null) {
            if (enabled) {
                activateLocationSource();
            } else {
                call(locationSource::deactivate);
            }
        }
        myLocationEnabled = enabled;
    }

    @Override
    public Location getMyLocation() {
        return myLocation;
    }

    @Override
    public void setLocationSource(ILocationSourceDelegate source) {
        if (myLocationEnabled && locationSource != null) {
            call(locationSource::deactivate);
        }
        locationSource = source;
        if (myLocationEnabled && source != null) {
            activateLocationSource();
        }
    }

    // Listeners

    @Override
    public void setOnCameraMoveStartedListener(zzv listener) {
        onCameraMoveStarted = listener;
    }

    @Override
    public void setOnCameraMoveListener(zzt listener) {
        onCameraMove = listener;
    }

    @Override
    public void setOnCameraMoveCanceledListener(zzr listener) {
        onCameraMoveCanceled = listener;
    }

    @Override
    public void setOnCameraIdleListener(zzp listener) {
        onCameraIdle = listener;
    }

    @Override
    public void setOnCameraChangeListener(zzn listener) {
        onCameraChange = listener;
    }

    @Override
    public void setOnMapClickListener(zzan listener) {
        onMapClick = listener;
    }

    @Override
    public void setOnMarkerClickListener(zzav listener) {
        onMarkerClick = listener;
    }

    @Override
    public void setOnInfoWindowClickListener(zzad listener) {
        onInfoWindowClick = listener;
    }

    @Override
    public void setInfoWindowAdapter(zzi adapter) {
        infoWindowAdapter = adapter;
    }

    @Override
    public void setOnPolygonClickListener(zzbh listener) {
        onPolygonClick = listener;
    }

    @Override
    public void setOnPolylineClickListener(zzbj listener) {
        onPolylineClick = listener;
    }

    @Override
    public void setOnMyLocationChangeListener(zzbb listener) {
        onMyLocationChange = listener;
    }

    @Override
    public void setOnMapLoadedCallback(zzap callback) {
        if (callback != null) {
            // The stand-in has no tiles to wait for: the map counts as loaded on the next loop.
            handler.post(() -> call(callback::zzb));
        }
    }

    @Override
    public void getMapAsync(zzat callback) {
        call(() -> callback.zzb(this));
    }

    // Not played by the stand-in: the app sets none of these.

    @Override public void setOnMapLongClickListener(zzar listener) { }
    @Override public void setOnCircleClickListener(com.google.android.gms.maps.internal.zzx listener) { }
    @Override public void setOnGroundOverlayClickListener(com.google.android.gms.maps.internal.zzz listener) { }
    @Override public void setOnIndoorStateChangeListener(zzab listener) { }
    @Override public void setOnInfoWindowCloseListener(zzaf listener) { }
    @Override public void setOnInfoWindowLongClickListener(zzah listener) { }
    @Override public void setOnMarkerDragListener(zzax listener) { }
    @Override public void setOnMyLocationButtonClickListener(zzaz listener) { }
    @Override public void setOnMyLocationClickListener(zzbd listener) { }
    @Override public void setOnPoiClickListener(zzbf listener) { }
    @Override public void addOnMapCapabilitiesChangedListener(zzal listener) { }
    @Override public void removeOnMapCapabilitiesChangedListener(zzal listener) { }

    // Snapshots draw the map view.

    @Override
    public void snapshot(zzbw callback, IObjectWrapper bitmap) {
        Bitmap target = bitmap != null ? ObjectWrapper.<Bitmap>unwrap(bitmap) : null;
        if (target == null) {
            target = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        }
        view.draw(new Canvas(target));
        Bitmap result = target;
        // The callback runs before snapshot returns. GoogleMap takes the snapshot asynchronously
        // and calls back once the image is ready.
        call(() -> callback.zzb(result));
    }

    @Override
    public void snapshotForTest(zzbw callback) {
        snapshot(callback, null);
    }

    // The map view's lifecycle: nothing to start or stop here.

    @Override public void onCreate(Bundle savedInstanceState) { }
    @Override public void onStart() { }
    @Override public void onResume() { }
    @Override public void onPause() { }
    @Override public void onStop() { }
    @Override public void onDestroy() { }
    @Override public void onLowMemory() { }
    @Override public void onSaveInstanceState(Bundle outState) { }
    @Override public void onEnterAmbient(Bundle bundle) { }
    @Override public void onExitAmbient() { }

    @Override
    public IBinder asBinder() {
        return null;
    }
}
