// Stand-in for the polyline delegate that Google Play services' map renderer provides behind
// com.google.android.gms.maps.model.Polyline: the line's state, kept in memory.
package com.google.android.gms.maps.standin;

import android.os.IBinder;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzar;
import com.google.android.gms.maps.model.Cap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a polyline's points, pattern, spans, width, colour, caps and flags in fields taken from
 * PolylineOptions and returns them through the overridden accessors; the spans start empty and are
 * not read from the options, and removal goes to the StandInMap passed to the constructor.
 */
public final class StandInPolyline implements zzar {
    private final StandInMap map;
    private final String id;
    private List<LatLng> points;
    private List pattern;
    private List spans = new ArrayList<>();
    private float width;
    private float zIndex;
    private int color;
    private int jointType;
    private Cap startCap;
    private Cap endCap;
    private boolean clickable;
    private boolean geodesic;
    private boolean visible;
    private IObjectWrapper tag = ObjectWrapper.wrap(null);

    StandInPolyline(StandInMap map, String id, PolylineOptions options) {
        this.map = map;
        this.id = id;
        points = new ArrayList<>(options.getPoints());
        pattern = options.getPattern();
        width = options.getWidth();
        zIndex = options.getZIndex();
        color = options.getColor();
        jointType = options.getJointType();
        startCap = options.getStartCap();
        endCap = options.getEndCap();
        clickable = options.isClickable();
        geodesic = options.isGeodesic();
        visible = options.isVisible();
    }

    public String getId() {
        return id;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override public float zzd() { return width; }
    @Override public float zze() { return zIndex; }
    @Override public int zzf() { return color; }
    @Override public int zzg() { return jointType; }
    @Override public int zzh() { return id.hashCode(); }
    @Override public IObjectWrapper zzi() { return tag; }
    @Override public Cap zzj() { return endCap; }
    @Override public Cap zzk() { return startCap; }
    @Override public String zzl() { return id; }
    @Override public List zzm() { return pattern; }
    @Override public List zzn() { return points; }
    @Override public List zzo() { return spans; }
    @Override public void zzp() { map.remove(this); }
    @Override public void zzq(boolean clickable) { this.clickable = clickable; }
    @Override public void zzr(int color) { this.color = color; }
    @Override public void zzs(Cap endCap) { this.endCap = endCap; }
    @Override public void zzt(boolean geodesic) { this.geodesic = geodesic; }
    @Override public void zzu(int jointType) { this.jointType = jointType; }
    @Override public void zzv(List pattern) { this.pattern = pattern; }
    @Override public void zzw(List points) { this.points = new ArrayList<LatLng>(points); }
    @Override public void zzx(List spans) { this.spans = spans; }
    @Override public void zzy(Cap startCap) { this.startCap = startCap; }
    @Override public void zzz(IObjectWrapper tag) { this.tag = tag; }
    @Override public void zzA(boolean visible) { this.visible = visible; }
    @Override public void zzB(float width) { this.width = width; }
    @Override public void zzC(float zIndex) { this.zIndex = zIndex; }
    @Override public boolean zzD(zzar other) { return other == this; }
    @Override public boolean zzE() { return clickable; }
    @Override public boolean zzF() { return geodesic; }
    @Override public boolean zzG() { return visible; }

    @Override
    public IBinder asBinder() {
        // Returns null in this stub, whereas a Play services delegate is backed by a Binder and
        // returns that binder.
        return null;
    }
}
