/*
 * Stand-in for Google Maps v1 (com.google.android.maps): keeps the centre and zoom that the app
 * asks for; nothing is drawn.
 */
package com.google.android.maps;

/** Moves the map: here it only keeps the requested centre and zoom. */
public class MapController {
    GeoPoint center;
    int zoom;

    public void animateTo(GeoPoint point) {
        center = point;
    }

    public int setZoom(int level) {
        zoom = level;
        return level;
    }
}
