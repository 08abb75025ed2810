// Stand-in for Google Maps (play-services-maps), which can't work without Play services: only the
// members the app calls.
package com.google.android.gms.maps;

/** Called back once the map of a SupportMapFragment is ready to be used. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
