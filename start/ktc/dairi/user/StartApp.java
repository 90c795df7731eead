package ktc.dairi.user;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays only the host's and the device's part (AppTest starts the stand-in server,
 * stores SITE_ROOT, grants the permissions and gives a phone number, a position and the
 * geocoder's answer), launches SelectUserType under Robolectric and prints what each screen shows
 * while a new customer goes from the launcher through Intro and Join to the map.
 * Run: mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in server at " + server.root());
        SelectUserType select = Robolectric.buildActivity(SelectUserType.class).setup().get();
        show(select);

        select.findViewById(R.id.btnUser).performClick();
        MainActivity main = (MainActivity) launchNext(select);
        show(runNext(main));
        Join join = (Join) launchNext(main);
        show(join);
        join.txtName.setText("손님");
        join.findViewById(R.id.checkBox).performClick();
        join.findViewById(R.id.btnSubmit).performClick();
        returnResult(main, join);

        TextView position = main.findViewById(R.id.positiontv);
        until(() -> position.getText().length() > 0 && ShadowToast.showedToast("버전 : 1.0"));
        show(main);
        System.out.println("  last toast: " + ShadowToast.getTextOfLatestToast());
    }

    static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        show(activity.getWindow().getDecorView());
    }

    static void show(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof MapView) {
            for (Overlay overlay : ((MapView) view).getOverlays()) {
                ItemizedOverlay<?> pins = (ItemizedOverlay<?>) overlay;
                for (int i = 0; i < pins.size(); i++) {
                    System.out.println("  map pin: " + pins.getItem(i).getTitle() + " at "
                            + pins.getItem(i).getPoint().getLatitudeE6() / 1E6 + ", " + pins.getItem(i).getPoint().getLongitudeE6() / 1E6);
                }
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) show(((ViewGroup) view).getChildAt(i));
        }
    }
}
