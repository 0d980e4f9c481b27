// Stand-in for the Google Maps SDK (com.google.android.gms.maps), which no registry serves: a renderer
// can't be had, so this is a plain stand-in that lets the map module run.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
