// Stand-in for Google Maps (play-services-maps), which can't work without Play services: only the
// members the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Makes the camera moves the app asks for. */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** Centres the camera on latLng at the given zoom level. */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(map -> map.setCamera(latLng, zoom));
    }

    /**
     * Fits bounds into the map's own view, padding pixels in from each edge. As with the real map,
     * this fails while the map view has not been laid out yet (size 0).
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> {
            int width = map.view.getWidth();
            int height = map.view.getHeight();
            if (width == 0 || height == 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size"
                        + " can't be 0. Most likely, layout has not yet occured for the map view.");
            }
            map.setCamera(bounds.getCenter(), GoogleMap.zoomToFit(bounds, width, height, padding));
        });
    }

    /** Fits bounds into a width x height pixel area, padding pixels in from each edge. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(map ->
                map.setCamera(bounds.getCenter(), GoogleMap.zoomToFit(bounds, width, height, padding)));
    }
}
