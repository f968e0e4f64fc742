/*
 * Stand-in for AMap's 3D map SDK (com.amap.api.maps), whose map view needs native code that can't load
 * here. It keeps the camera and markers the app sets and works out distances, scale and the visible
 * region on a Web Mercator map the size of the view; nothing is drawn.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    static final float MIN_ZOOM = 3f;
    static final float MAX_ZOOM = 20f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate((from, w, h) -> new CameraPosition(from.target, clamp(zoom)));
    }

    public static CameraUpdate changeLatLng(LatLng target) {
        return new CameraUpdate((from, w, h) -> new CameraPosition(target, from.zoom));
    }

    /** Centres the bounds and takes the largest zoom at which they fit inside the view less padding. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((from, w, h) -> {
            LatLng center = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                    (bounds.southwest.longitude + bounds.northeast.longitude) / 2, false);
            double cos = Math.cos(Math.toRadians(center.latitude));
            double spanX = (bounds.northeast.longitude - bounds.southwest.longitude) * AMap.METERS_PER_DEGREE * cos;
            double spanY = (bounds.northeast.latitude - bounds.southwest.latitude) * AMap.METERS_PER_DEGREE;
            double scale = Math.max(spanX / Math.max(1, w - 2 * padding), spanY / Math.max(1, h - 2 * padding));
            float zoom = scale <= 0 ? MAX_ZOOM
                    : (float) (Math.log(AMap.EQUATOR_METERS * cos / (256 * scale)) / Math.log(2));
            return new CameraPosition(center, clamp(zoom));
        });
    }

    static float clamp(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
