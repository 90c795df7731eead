/*
 * Stand-in for Google Maps v1 (com.google.android.maps): an overlay of pins. populate() reads the
 * pins from the subclass; the map calls onTap(index) when one of them is tapped.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private List<Item> items = new ArrayList<Item>();

    /** Nothing is drawn, so the marker is not kept. */
    public ItemizedOverlay(Drawable defaultMarker) {
    }

    /** Puts the marker's centre on its point. */
    protected static Drawable boundCenter(Drawable marker) {
        int width = marker.getIntrinsicWidth();
        int height = marker.getIntrinsicHeight();
        marker.setBounds(-width / 2, -height / 2, width - width / 2, height - height / 2);
        return marker;
    }

    protected final void populate() {
        List<Item> read = new ArrayList<Item>();
        for (int i = 0; i < size(); i++) {
            read.add(createItem(i));
        }
        items = read;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    public Item getItem(int position) {
        return items.get(position);
    }

    protected boolean onTap(int index) {
        return false;
    }
}
