// Stand-in for Google Maps (play-services-maps), which can't work without Play services: only the
// members the app calls. Nothing is drawn; the map keeps its markers, camera and settings, and a tap
// on its view reaches the marker under it or the map click listener.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** The map of a SupportMapFragment's view. */
public final class GoogleMap {
    /** Width in pixels of the whole world (Web Mercator) at zoom 0. */
    static final double TILE_SIZE = 256.0;
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    /** How near, in dp, a tap must land to a marker's position to hit it. */
    private static final float TAP_SLOP_DP = 24f;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    final View view;
    private final List<Marker> markers = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private boolean indoorEnabled = true;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        update.move.apply(this);
    }

    void setCamera(LatLng target, float zoom) {
        this.target = target;
        this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /** Stores the setting; returns true as the setting was taken. */
    public boolean setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
        return true;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    /**
     * A tap at (x, y) of the view: the topmost marker within reach is clicked (unless its listener
     * consumes the click, the camera then centres on it); a tap elsewhere goes to the map click
     * listener with the point under it.
     */
    void onTap(float x, float y) {
        double worldSize = TILE_SIZE * Math.pow(2, zoom);
        double centerX = projectX(target.longitude) * worldSize;
        double centerY = projectY(target.latitude) * worldSize;
        float slop = TAP_SLOP_DP * view.getResources().getDisplayMetrics().density;
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            double dx = projectX(marker.getPosition().longitude) * worldSize - centerX;
            // the shorter way round the world
            dx -= worldSize * Math.round(dx / worldSize);
            double dy = projectY(marker.getPosition().latitude) * worldSize - centerY;
            double mx = view.getWidth() / 2.0 + dx;
            double my = view.getHeight() / 2.0 + dy;
            if (Math.hypot(mx - x, my - y) <= slop) {
                if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
                    setCamera(marker.getPosition(), zoom);
                }
                return;
            }
        }
        if (onMapClickListener != null) {
            double wx = (centerX + x - view.getWidth() / 2.0) / worldSize;
            double wy = (centerY + y - view.getHeight() / 2.0) / worldSize;
            double lng = wx * 360.0 - 180.0;
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
            onMapClickListener.onMapClick(new LatLng(lat, lng));
        }
    }

    /** The zoom level at which bounds fill width x height pixels less padding on each side. */
    static float zoomToFit(LatLngBounds bounds, int width, int height, int padding) {
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360.0;
        }
        double xSpan = lngSpan / 360.0;
        double ySpan = projectY(bounds.southwest.latitude) - projectY(bounds.northeast.latitude);
        double w = Math.max(1, width - 2 * padding);
        double h = Math.max(1, height - 2 * padding);
        double zoomX = xSpan > 0 ? log2(w / (TILE_SIZE * xSpan)) : MAX_ZOOM;
        double zoomY = ySpan > 0 ? log2(h / (TILE_SIZE * ySpan)) : MAX_ZOOM;
        return (float) Math.min(zoomX, zoomY);
    }

    /** Web Mercator x of a longitude, 0 at -180 to 1 at 180. */
    static double projectX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Web Mercator y of a latitude, 0 at the top (north) to 1 at the bottom. */
    static double projectY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }
}
