// Stand-in for the Google Maps SDK: takes the settings the code sets; the plain map view draws no controls.
package com.google.android.gms.maps;

public final class UiSettings {

    /**
     * Does nothing here, unlike the Maps SDK, which shows or hides the zoom buttons.
     */
    public void setZoomControlsEnabled(boolean enabled) {
    }
}
