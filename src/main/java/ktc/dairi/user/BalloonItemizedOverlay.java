/*
 * Pins that show one shared TextView balloon on the map view when an item is tapped. The first tap
 * creates the balloon with fixed colours and padding and adds it to the map. Later taps reuse it,
 * rewriting its text and making it visible again. onTap always consumes the tap.
 */
package ktc.dairi.user;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * Pins that open a balloon with the item's title and snippet when tapped. Tapping the balloon
 * calls onBalloonTap with the item's index.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {
    private final MapView mapView;
    private TextView balloon;

    public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        super(defaultMarker);
        this.mapView = mapView;
    }

    protected boolean onBalloonTap(int index) {
        return false;
    }

    @Override
    protected boolean onTap(final int index) {
        Item item = getItem(index);
        if (balloon == null) {
            balloon = new TextView(mapView.getContext());
            balloon.setBackgroundColor(0xFFFFFFFF);
            balloon.setTextColor(0xFF000000);
            balloon.setPadding(16, 8, 16, 8);
            mapView.addView(balloon);
        }
        // A null snippet leaves the title alone; otherwise the title and snippet are joined by a
        // newline.
        balloon.setText(item.getSnippet() == null ? item.getTitle() : item.getTitle() + "\n" + item.getSnippet());
        // A fresh listener on each tap captures that tap's index, so a balloon click reports the
        // item shown last.
        balloon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBalloonTap(index);
            }
        });
        balloon.setVisibility(View.VISIBLE);
        return true;
    }
}
