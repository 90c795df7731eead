package ktc.dairi.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * 핀 (POI, Point of Interest) 아이템을 나타내는 Overlay 객체
 */
public class MyItemizedOverlay extends BalloonItemizedOverlay<OverlayItem> {

    private ArrayList<OverlayItem> m_overlays = new ArrayList<OverlayItem>();
    private Context c;

    /**
     * Instantiates a new my itemized overlay.
     *
     * @param defaultMarker the default marker
     * @param mapView       the map view
     */
    public MyItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        // boundCenter sets the marker's bounds so its center, not a corner, sits on the map point.
        super(boundCenter(defaultMarker), mapView);
        c = mapView.getContext();
    }

    /**
     * 오버레이에 핀 아이템을 추가
     *
     * @param overlay the overlay
     */
    public void addOverlay(OverlayItem overlay) {
        m_overlays.add(overlay);
        // populate must follow each add so the overlay re-reads size() and createItem.
        populate();
    }

    @Override
    protected OverlayItem createItem(int i) {

        return m_overlays.get(i);
    }

    @Override
    protected boolean onBalloonTap(int index) {
        // The snippet is used as a phone number. A tap opens the dialer prefilled and does not
        // place the call, and the tap is always consumed.
        if (m_overlays.get(index).getSnippet() != null) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + m_overlays.get(index).getSnippet()));
            c.startActivity(intent);
        }
        return true;
    }

    @Override
    public int size() {
        return m_overlays.size();
    }
}
