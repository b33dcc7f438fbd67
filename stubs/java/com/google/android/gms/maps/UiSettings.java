// Stand-in for Google Maps' com.google.android.gms.maps.UiSettings: the map's controls, kept as
// flags (the stand-in map draws no controls).
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControls = true;
    private boolean compass = true;
    private boolean mapToolbar = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControls;
    }

    public boolean isCompassEnabled() {
        return compass;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbar;
    }
}
