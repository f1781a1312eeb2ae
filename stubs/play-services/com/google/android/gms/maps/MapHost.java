// Stand-in for Google Play services' Maps SDK (the map view behind the map fragments), which cannot run here.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The map view and map of one SupportMapFragment or MapFragment. Each created view gets a new GoogleMap;
 * ready callbacks wait for a view and are then called on the main looper.
 */
final class MapHost {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;

    View createView(Context context) {
        FrameLayout view = new FrameLayout(context);
        map = new GoogleMap(view);
        deliver();
        return view;
    }

    void destroyView() {
        map = null;
    }

    void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        if (map != null) {
            deliver();
        }
    }

    private void deliver() {
        handler.post(() -> {
            GoogleMap ready = map;
            if (ready == null || pending.isEmpty()) {
                return;
            }
            List<OnMapReadyCallback> callbacks = new ArrayList<>(pending);
            pending.clear();
            for (OnMapReadyCallback callback : callbacks) {
                callback.onMapReady(ready);
            }
            if (!ready.loaded) {
                ready.loaded = true;
                ready.scheduleIdle();
            }
        });
    }
}
