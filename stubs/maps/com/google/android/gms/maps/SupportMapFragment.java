// Stand-in for Google Maps (play-services-maps), which can't work without Play services: only the
// members the app calls. The map's view is a plain solid-colour placeholder; nothing is drawn.
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/** A fragment showing a map; getMapAsync hands its GoogleMap over once its view exists. */
public class SupportMapFragment extends Fragment {
    /** The land colour of an empty map. */
    private static final int PLACEHOLDER_COLOR = 0xFFE8E4DC;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(PLACEHOLDER_COLOR);
        map = new GoogleMap(view);
        view.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP && map != null) {
                map.onTap(event.getX(), event.getY());
            }
            return true;
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliverPending();
    }

    @Override
    public void onDestroyView() {
        map = null;
        super.onDestroyView();
    }

    /** Calls back onMapReady on the main thread once the map's view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        if (map != null && getView() != null) {
            deliverPending();
        }
    }

    private void deliverPending() {
        for (OnMapReadyCallback callback : pending) {
            mainHandler.post(() -> {
                if (map != null) {
                    callback.onMapReady(map);
                } else {
                    // the view went away first; wait for the next one
                    pending.add(callback);
                }
            });
        }
        pending.clear();
    }
}
