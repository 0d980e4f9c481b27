// Stand-in for the Google Maps SDK: the map fragment shows a plain view that draws each marker as a dot
// of its hue inside the camera bounds (no tiles), and a tap on a dot opens its info window.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapView view = new MapView(inflater.getContext(), map);
        map.view = view;
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map.view = null;
    }

    /**
     * Posts the callback at once, even before onCreateView gives the map a view, and accepts a
     * call from any thread; the SDK requires the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    static class MapView extends View {
        private static final float RADIUS = 24;
        private final GoogleMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapView(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            setBackgroundColor(Color.rgb(0xE8, 0xEA, 0xE0));
            paint.setTextSize(28);
        }

        /** The camera bounds, or else the markers' own bounds. */
        private LatLngBounds bounds(List<Marker> markers) {
            if (map.getCameraBounds() != null || markers.isEmpty()) return map.getCameraBounds();
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker m : markers) builder.include(m.getPosition());
            return builder.build();
        }

        /** Screen point of a position inside the bounds. */
        private float[] project(LatLng p, LatLngBounds b) {
            float pad = map.getCameraPadding() + RADIUS;
            double dLat = Math.max(b.northeast.latitude - b.southwest.latitude, 1e-9);
            double dLng = Math.max(b.northeast.longitude - b.southwest.longitude, 1e-9);
            float x = (float) (pad + (p.longitude - b.southwest.longitude) / dLng * Math.max(getWidth() - 2 * pad, 1));
            float y = (float) (pad + (b.northeast.latitude - p.latitude) / dLat * Math.max(getHeight() - 2 * pad, 1));
            return new float[]{x, y};
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            List<Marker> markers = map.getMarkers();
            LatLngBounds b = bounds(markers);
            for (Marker m : markers) {
                float[] xy = project(m.getPosition(), b);
                paint.setColor(Color.HSVToColor(new float[]{m.getHue(), 1f, 0.9f}));
                canvas.drawCircle(xy[0], xy[1], RADIUS, paint);
                if (m.getTitle() != null) {
                    paint.setColor(Color.BLACK);
                    canvas.drawText(m.getTitle(), xy[0] + RADIUS, xy[1], paint);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                List<Marker> markers = map.getMarkers();
                LatLngBounds b = bounds(markers);
                for (Marker m : markers) {
                    float[] xy = project(m.getPosition(), b);
                    if (Math.hypot(event.getX() - xy[0], event.getY() - xy[1]) <= RADIUS * 2) {
                        // A tap on a dot goes straight to the info-window listener; in the SDK a
                        // marker tap shows the info window, and the listener fires on a tap on
                        // that window.
                        map.performInfoWindowClick(m);
                        return true;
                    }
                }
            }
            return true;
        }
    }
}
