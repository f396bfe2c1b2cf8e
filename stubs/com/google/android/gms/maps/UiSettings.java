// Stand-in for the Google Maps SDK: the map's control and gesture switches, kept as given.
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * All start false here; the real map enables most of these by default.
     */
    public boolean compass, mapToolbar, myLocationButton, rotateGestures, scrollGestures,
            zoomControls, zoomGestures;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) { compass = enabled; }

    public void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }

    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }

    public void setScrollGesturesEnabled(boolean enabled) { scrollGestures = enabled; }

    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }

    public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
}
