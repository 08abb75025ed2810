// Stand-in for Google Maps (play-services-maps), which can't work without Play services: only the
// members the app calls.
package com.google.android.gms.maps;

/** A camera move made by CameraUpdateFactory, applied by GoogleMap.moveCamera. */
public final class CameraUpdate {
    /** Sets the map's camera; given the map so that it can read its current size. */
    interface Move {
        void apply(GoogleMap map);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
