/*
 * Stand-in for AMap's 3D map SDK (com.amap.api.maps), whose map view needs native code that can't load
 * here. It keeps the camera and markers the app sets and works out distances, scale and the visible
 * region on a Web Mercator map the size of the view; nothing is drawn.
 */
package com.amap.api.maps.model;

import java.util.List;

public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> onMap;
    private Object object;

    /** A marker on a map whose markers are onMap; remove() takes it off. */
    public Marker(MarkerOptions options, List<Marker> onMap) {
        this.options = options;
        this.onMap = onMap;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public void remove() {
        onMap.remove(this);
    }
}
