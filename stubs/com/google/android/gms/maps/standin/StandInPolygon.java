// Stand-in for the polygon delegate that Google Play services' map renderer provides behind
// com.google.android.gms.maps.model.Polygon: the shape's state, kept in memory.
package com.google.android.gms.maps.standin;

import android.os.IBinder;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzao;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a polygon's outline, holes, colours, stroke settings and flags in fields taken from
 * PolygonOptions and returns them through the overridden accessors; outline and hole lists are
 * copied into new ArrayLists on construction and on each replacement, and removal goes to the
 * StandInMap passed to the constructor.
 */
public final class StandInPolygon implements zzao {
    private final StandInMap map;
    private final String id;
    private List<LatLng> points;
    private List holes;
    private List pattern;
    private float strokeWidth;
    private float zIndex;
    private int fillColor;
    private int strokeColor;
    private int strokeJointType;
    private boolean clickable;
    private boolean geodesic;
    private boolean visible;
    private IObjectWrapper tag = ObjectWrapper.wrap(null);

    StandInPolygon(StandInMap map, String id, PolygonOptions options) {
        this.map = map;
        this.id = id;
        points = new ArrayList<>(options.getPoints());
        holes = new ArrayList<>(options.getHoles());
        pattern = options.getStrokePattern();
        strokeWidth = options.getStrokeWidth();
        zIndex = options.getZIndex();
        fillColor = options.getFillColor();
        strokeColor = options.getStrokeColor();
        strokeJointType = options.getStrokeJointType();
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

    public List<List<LatLng>> getHoles() {
        return holes;
    }

    public int getFillColor() {
        return fillColor;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override public float zzd() { return strokeWidth; }
    @Override public float zze() { return zIndex; }
    @Override public int zzf() { return fillColor; }
    @Override public int zzg() { return strokeColor; }
    @Override public int zzh() { return strokeJointType; }
    @Override public int zzi() { return id.hashCode(); }
    @Override public IObjectWrapper zzj() { return tag; }
    @Override public String zzk() { return id; }
    @Override public List zzl() { return holes; }
    @Override public List zzm() { return points; }
    @Override public List zzn() { return pattern; }
    @Override public void zzo() { map.remove(this); }
    @Override public void zzp(boolean clickable) { this.clickable = clickable; }
    @Override public void zzq(int fillColor) { this.fillColor = fillColor; }
    @Override public void zzr(boolean geodesic) { this.geodesic = geodesic; }
    @Override public void zzs(List holes) { this.holes = new ArrayList<>(holes); }
    @Override public void zzt(List points) { this.points = new ArrayList<LatLng>(points); }
    @Override public void zzu(int strokeColor) { this.strokeColor = strokeColor; }
    @Override public void zzv(int strokeJointType) { this.strokeJointType = strokeJointType; }
    @Override public void zzw(List pattern) { this.pattern = pattern; }
    @Override public void zzx(float strokeWidth) { this.strokeWidth = strokeWidth; }
    @Override public void zzy(IObjectWrapper tag) { this.tag = tag; }
    @Override public void zzz(boolean visible) { this.visible = visible; }
    @Override public void zzA(float zIndex) { this.zIndex = zIndex; }
    @Override public boolean zzB(zzao other) { return other == this; }
    @Override public boolean zzC() { return clickable; }
    @Override public boolean zzD() { return geodesic; }
    @Override public boolean zzE() { return visible; }

    @Override
    public IBinder asBinder() {
        // Returns null in this stub, whereas a Play services delegate is backed by a Binder and
        // returns that binder.
        return null;
    }
}
