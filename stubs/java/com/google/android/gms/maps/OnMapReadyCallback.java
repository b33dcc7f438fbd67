// Stand-in for Google Maps' com.google.android.gms.maps.OnMapReadyCallback (the Maps SDK needs
// Google Play services, absent here): told when MapView's map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
