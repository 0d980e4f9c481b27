// Stand-in for the Google Maps SDK: a marker kept by the stand-in map.
package com.google.android.gms.maps.model;

public final class Marker {
    private final Runnable onRemove;
    private final String title;
    private final LatLng position;
    private final float hue;
    private Object tag;

    public Marker(MarkerOptions options, Runnable onRemove) {
        this.onRemove = onRemove;
        this.title = options.title;
        this.position = options.position;
        this.hue = options.icon != null ? options.icon.hue : BitmapDescriptorFactory.HUE_RED;
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }

    /** Hue of the default marker icon (stand-in only). */
    public float getHue() {
        return hue;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void remove() {
        onRemove.run();
    }
}
