// Stand-in for the marker delegate that Google Play services' map renderer provides behind
// com.google.android.gms.maps.model.Marker: the marker's state, kept in memory.
package com.google.android.gms.maps.standin;

import android.os.IBinder;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzaj;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Keeps a marker's settings in fields copied from MarkerOptions and returns them unchanged through
 * the overridden accessors, while removal and showing the info window go to the StandInMap passed
 * to the constructor; when the options carry no icon, a StandInIcon built from StandInIcon.DEFAULT
 * is stored.
 */
public final class StandInMarker implements zzaj {
    private final StandInMap map;
    private final String id;
    private LatLng position;
    private String title;
    private String snippet;
    private StandInIcon icon;
    private float alpha;
    private float rotation;
    private float zIndex;
    private float anchorU;
    private float anchorV;
    private float infoWindowAnchorU;
    private float infoWindowAnchorV;
    private boolean draggable;
    private boolean flat;
    private boolean visible;
    private boolean infoWindowShown;
    private IObjectWrapper tag = ObjectWrapper.wrap(null);
    private IObjectWrapper iconView = ObjectWrapper.wrap(null);

    StandInMarker(StandInMap map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon() != null
                ? ObjectWrapper.<StandInIcon>unwrap(options.getIcon().zza())
                : new StandInIcon(StandInIcon.DEFAULT, null);
        alpha = options.getAlpha();
        rotation = options.getRotation();
        zIndex = options.getZIndex();
        anchorU = options.getAnchorU();
        anchorV = options.getAnchorV();
        infoWindowAnchorU = options.getInfoWindowAnchorU();
        infoWindowAnchorV = options.getInfoWindowAnchorV();
        draggable = options.isDraggable();
        flat = options.isFlat();
        visible = options.isVisible();
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public StandInIcon getIcon() {
        return icon;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public boolean isVisible() {
        return visible;
    }

    public Object getTag() {
        return ObjectWrapper.unwrap(tag);
    }

    void setInfoWindowShown(boolean shown) {
        infoWindowShown = shown;
    }

    @Override public float zzd() { return alpha; }
    @Override public float zze() { return rotation; }
    @Override public float zzf() { return zIndex; }
    @Override public int zzg() { return id.hashCode(); }
    @Override public IObjectWrapper zzh() { return iconView; }
    @Override public IObjectWrapper zzi() { return tag; }
    @Override public LatLng zzj() { return position; }
    @Override public String zzk() { return id; }
    @Override public String zzl() { return snippet; }
    @Override public String zzm() { return title; }
    @Override public void zzn() { infoWindowShown = false; }
    @Override public void zzo() { map.remove(this); }
    @Override public void zzp(float alpha) { this.alpha = alpha; }
    @Override public void zzq(float u, float v) { anchorU = u; anchorV = v; }
    @Override public void zzr(boolean draggable) { this.draggable = draggable; }
    @Override public void zzs(boolean flat) { this.flat = flat; }
    @Override public void zzt(IObjectWrapper icon) { this.icon = ObjectWrapper.unwrap(icon); }
    @Override public void zzu(IObjectWrapper iconView) { this.iconView = iconView; }
    @Override public void zzv(float u, float v) { infoWindowAnchorU = u; infoWindowAnchorV = v; }
    @Override public void zzw(LatLng position) { this.position = position; }
    @Override public void zzx(float rotation) { this.rotation = rotation; }
    @Override public void zzy(String snippet) { this.snippet = snippet; }
    @Override public void zzz(IObjectWrapper tag) { this.tag = tag; }
    @Override public void zzA(String title) { this.title = title; }
    @Override public void zzB(boolean visible) { this.visible = visible; }
    @Override public void zzC(float zIndex) { this.zIndex = zIndex; }
    @Override public void zzD() { map.showInfoWindow(this); }
    @Override public boolean zzE(zzaj other) { return other == this; }
    @Override public boolean zzF() { return draggable; }
    @Override public boolean zzG() { return flat; }
    @Override public boolean zzH() { return infoWindowShown; }
    @Override public boolean zzI() { return visible; }

    @Override
    public IBinder asBinder() {
        // Returns null in this stub, whereas a Play services delegate is backed by a Binder and
        // returns that binder.
        return null;
    }
}
