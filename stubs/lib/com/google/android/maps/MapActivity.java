/*
 * Stand-in for Google Maps v1 (com.google.android.maps), a map renderer that no registry serves.
 * It draws no tiles: it only keeps what the app gives it.
 */
package com.google.android.maps;

import android.app.Activity;

/** An Activity that shows a MapView. */
public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
