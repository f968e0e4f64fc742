/*
 * Stand-in for AMap's 3D map SDK (com.amap.api.maps), whose map view needs native code that can't load
 * here. It keeps the camera and markers the app sets and works out distances, scale and the visible
 * region on a Web Mercator map the size of the view; nothing is drawn.
 */
package com.amap.api.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AMap {
    static final double EQUATOR_METERS = 40075016.686;
    static final double METERS_PER_DEGREE = EQUATOR_METERS / 360;

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final View view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new CopyOnWriteArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private volatile CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10f);
    private OnMapLoadedListener mapLoadedListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private MyLocationStyle myLocationStyle;
    private boolean myLocationEnabled;

    AMap(View view) {
        this.view = view;
    }

    /** The map is ready once the view's creation has run through the main looper. */
    void loaded() {
        main.post(() -> {
            if (mapLoadedListener != null) {
                mapLoadedListener.onMapLoaded();
            }
        });
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        mapLoadedListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        animateCamera(update);
    }

    /** Moves the camera at once; the change and its end are told on the main looper. */
    public void animateCamera(CameraUpdate update) {
        CameraPosition position = update.change.apply(camera, width(), height());
        camera = position;
        main.post(() -> {
            if (cameraChangeListener != null) {
                cameraChangeListener.onCameraChange(position);
                cameraChangeListener.onCameraChangeFinish(position);
            }
        });
    }

    /** Metres on the ground per pixel at the camera's target and zoom (Web Mercator, 256 px tiles). */
    public float getScalePerPixel() {
        CameraPosition c = camera;
        return (float) (EQUATOR_METERS * Math.cos(Math.toRadians(c.target.latitude)) / (256 * Math.pow(2, c.zoom)));
    }

    public Projection getProjection() {
        CameraPosition c = camera;
        double halfX = width() / 2.0 * getScalePerPixel() / (METERS_PER_DEGREE * Math.cos(Math.toRadians(c.target.latitude)));
        double halfY = height() / 2.0 * getScalePerPixel() / METERS_PER_DEGREE;
        LatLngBounds bounds = new LatLngBounds(
                new LatLng(c.target.latitude - halfY, c.target.longitude - halfX, false),
                new LatLng(c.target.latitude + halfY, c.target.longitude + halfX, false));
        return new Projection(new VisibleRegion(bounds));
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    /** The markers on the map now. */
    public List<Marker> getMapScreenMarkers() {
        return new ArrayList<>(markers);
    }

    private int width() {
        int w = view.getWidth();
        return w > 0 ? w : view.getResources().getDisplayMetrics().widthPixels;
    }

    private int height() {
        int h = view.getHeight();
        return h > 0 ? h : view.getResources().getDisplayMetrics().heightPixels;
    }
}
