// Stand-in for the bitmap descriptors that Google Play services' map renderer builds behind
// BitmapDescriptorFactory: it keeps what the icon was made from, so a marker's icon can be read back.
package com.google.android.gms.maps.standin;

public final class StandInIcon {
    public static final String DEFAULT = "default";
    public static final String HUE = "hue";
    public static final String ASSET = "asset";
    public static final String BITMAP = "bitmap";
    public static final String FILE = "file";
    public static final String PATH = "path";
    public static final String PIN = "pin";
    public static final String RESOURCE = "resource";

    private final String source;
    private final Object value;

    StandInIcon(String source, Object value) {
        this.source = source;
        this.value = value;
    }

    /** One of the constants above: what the descriptor was built from. */
    public String getSource() {
        return source;
    }

    /** The bitmap, resource id, hue, asset name, file name, path or pin config it was built from. */
    public Object getValue() {
        return value;
    }
}
