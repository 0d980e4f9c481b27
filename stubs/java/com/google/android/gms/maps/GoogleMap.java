// Stand-in for the Google Maps SDK: no tiles are rendered; the map keeps its markers (title, position,
// hue) and the camera bounds, and a tap on a marker in the stand-in view calls the info-window listener.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private OnInfoWindowClickListener infoWindowClickListener;
    private LatLngBounds cameraBounds;
    private int cameraPadding;
    View view;

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker[] marker = {null};
        marker[0] = new Marker(options, () -> removeMarker(marker[0]));
        markers.add(marker[0]);
        invalidate();
        return marker[0];
    }

    /**
     * Records bounds and padding with no animation; the SDK throws IllegalStateException for such
     * a bounds update made before the map has been laid out.
     */
    public void animateCamera(CameraUpdate update) {
        cameraBounds = update.bounds;
        cameraPadding = update.padding;
        invalidate();
    }

    /** Markers on the map, in the order they were added (stand-in only). */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** The bounds of the last camera move, null before the first (stand-in only). */
    public LatLngBounds getCameraBounds() {
        return cameraBounds;
    }

    public int getCameraPadding() {
        return cameraPadding;
    }

    /** What a tap on a marker's info window does. */
    public void performInfoWindowClick(Marker marker) {
        if (infoWindowClickListener != null && markers.contains(marker)) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    private void removeMarker(Marker marker) {
        markers.remove(marker);
        invalidate();
    }

    private void invalidate() {
        if (view != null) view.invalidate();
    }
}
