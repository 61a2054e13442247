// Stand-in for the bitmap descriptor factory delegate that Google Play services provides behind
// com.google.android.gms.maps.model.BitmapDescriptorFactory.
package com.google.android.gms.maps.standin;

import android.graphics.Bitmap;
import android.os.IBinder;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzk;
import com.google.android.gms.maps.model.PinConfig;

final class StandInBitmapDescriptorFactory implements zzk {

    /**
     * Each icon holds only its source kind and the argument given. No asset, file, path or
     * resource is loaded or decoded here, whereas the map library turns these into images.
     */
    private static IObjectWrapper icon(String source, Object value) {
        return ObjectWrapper.wrap(new StandInIcon(source, value));
    }

    @Override
    public IObjectWrapper zzd() {
        return icon(StandInIcon.DEFAULT, null);
    }

    @Override
    public IObjectWrapper zze(float hue) {
        return icon(StandInIcon.HUE, hue);
    }

    @Override
    public IObjectWrapper zzf(String assetName) {
        return icon(StandInIcon.ASSET, assetName);
    }

    @Override
    public IObjectWrapper zzg(Bitmap bitmap) {
        return icon(StandInIcon.BITMAP, bitmap);
    }

    @Override
    public IObjectWrapper zzh(String fileName) {
        return icon(StandInIcon.FILE, fileName);
    }

    @Override
    public IObjectWrapper zzi(String absolutePath) {
        return icon(StandInIcon.PATH, absolutePath);
    }

    @Override
    public IObjectWrapper zzj(PinConfig pinConfig) {
        return icon(StandInIcon.PIN, pinConfig);
    }

    @Override
    public IObjectWrapper zzk(int resourceId) {
        return icon(StandInIcon.RESOURCE, resourceId);
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}
