// Stand-in for the circle delegate that Google Play services' map renderer provides behind
// com.google.android.gms.maps.model.Circle: the circle's state, kept in memory.
package com.google.android.gms.maps.standin;

import android.os.IBinder;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzn;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Keeps a map circle's state in memory: the constructor copies each setting from the options, the
 * zz methods read and write those fields, and zzn passes the circle to its map's remove.
 */
public final class StandInCircle implements zzn {
    private final StandInMap map;
    private final String id;
    private LatLng center;
    private double radius;
    private List pattern;
    private float strokeWidth;
    private float zIndex;
    private int fillColor;
    private int strokeColor;
    private boolean clickable;
    private boolean visible;
    private IObjectWrapper tag = ObjectWrapper.wrap(null);

    StandInCircle(StandInMap map, String id, CircleOptions options) {
        this.map = map;
        this.id = id;
        center = options.getCenter();
        radius = options.getRadius();
        pattern = options.getStrokePattern();
        strokeWidth = options.getStrokeWidth();
        zIndex = options.getZIndex();
        fillColor = options.getFillColor();
        strokeColor = options.getStrokeColor();
        clickable = options.isClickable();
        visible = options.isVisible();
    }

    public String getId() {
        return id;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    @Override public double zzd() { return radius; }
    @Override public float zze() { return strokeWidth; }
    @Override public float zzf() { return zIndex; }
    @Override public int zzg() { return fillColor; }
    @Override public int zzh() { return strokeColor; }
    @Override public int zzi() { return id.hashCode(); }
    @Override public IObjectWrapper zzj() { return tag; }
    @Override public LatLng zzk() { return center; }
    @Override public String zzl() { return id; }
    @Override public List zzm() { return pattern; }
    @Override public void zzn() { map.remove(this); }
    @Override public void zzo(LatLng center) { this.center = center; }
    @Override public void zzp(boolean clickable) { this.clickable = clickable; }
    @Override public void zzq(int fillColor) { this.fillColor = fillColor; }
    @Override public void zzr(double radius) { this.radius = radius; }
    @Override public void zzs(int strokeColor) { this.strokeColor = strokeColor; }
    @Override public void zzt(List pattern) { this.pattern = pattern; }
    @Override public void zzu(float strokeWidth) { this.strokeWidth = strokeWidth; }
    @Override public void zzv(IObjectWrapper tag) { this.tag = tag; }
    @Override public void zzw(boolean visible) { this.visible = visible; }
    @Override public void zzx(float zIndex) { this.zIndex = zIndex; }
    @Override public boolean zzy(zzn other) { return other == this; }
    @Override public boolean zzz() { return clickable; }
    @Override public boolean zzA() { return visible; }

    @Override
    public IBinder asBinder() {
        // Gives null in this stub, unlike a Play services delegate, which gives its binder.
        return null;
    }
}
