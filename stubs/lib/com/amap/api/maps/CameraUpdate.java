/*
 * Stand-in for AMap's 3D map SDK (com.amap.api.maps), whose map view needs native code that can't load
 * here. It keeps the camera and markers the app sets and works out distances, scale and the visible
 * region on a Web Mercator map the size of the view; nothing is drawn.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Change {
        CameraPosition apply(CameraPosition from, int width, int height);
    }

    final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }
}
