// Stand-in for com.google.android.gms.maps.GoogleMap of play-services-maps (not served here). No
// tiles are drawn: the map keeps its markers and camera and shows them as text in its view; a
// long click on the view reports the camera target as the clicked point.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private final TextView view;
    private LatLng target = new LatLng(0, 0);
    private float zoom;
    private int mapType;

    GoogleMap(TextView view) {
        this.view = view;
        view.setOnLongClickListener(v -> {
            if (longClickListener != null) {
                longClickListener.onMapLongClick(target);
            }
            return longClickListener != null;
        });
        show();
    }

    private OnMapLongClickListener longClickListener;

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(this, options.getPosition(), options.getTitle());
        markers.add(m);
        show();
        return m;
    }

    public void removeMarker(Marker m) {
        markers.remove(m);
        show();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        zoom = update.zoom;
        show();
    }

    /**
     * This stub ignores durationMs, moves the camera at once and calls onFinish before returning.
     * The library animates over the given time and calls onFinish only when the animation ends.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    private void show() {
        StringBuilder b = new StringBuilder("Map ").append(target.latitude).append(", ").append(target.longitude)
                .append(" zoom ").append(zoom);
        for (Marker m : markers) {
            b.append("\n\u25CF ").append(m.getTitle()).append(" (").append(m.getPosition().latitude).append(", ")
                    .append(m.getPosition().longitude).append(")");
        }
        view.setText(b);
    }
}
