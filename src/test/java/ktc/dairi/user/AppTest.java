package ktc.dairi.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import ktc.dairi.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the host and the device: the stand-in server with SITE_ROOT pointed at it, granted
 * permissions, a phone number, a position and the geocoder's answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.AnswerGeocoder.class)
public abstract class AppTest {
    static final String CUSTOMER_HP = "01012345678";
    static final String DRIVER_HP = "01098765432";
    static final double LON = 127.0276543, LAT = 37.4979512;

    final Map<String, String> versions = new HashMap<String, String>(Collections.singletonMap("new_dairi_user", "1.0"));
    StandInServer server;
    Application app;

    /** The geocoder's answer for every position. */
    @Implements(Geocoder.class)
    public static class AnswerGeocoder {
        static List<Address> answer = new ArrayList<Address>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return answer;
        }
    }

    @Before
    public void startHostAndServer() throws Exception {
        server = new StandInServer(0, versions);
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("kic_dairi", 0).edit().putString("SITE_ROOT", server.root()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        phone(CUSTOMER_HP);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LAT, LON));
        Address address = new Address(Locale.KOREA);
        address.setAdminArea("서울특별시");
        address.setLocality("강남구");
        address.setThoroughfare("역삼동");
        AnswerGeocoder.answer = new ArrayList<Address>(Collections.singletonList(address));
    }

    /** Lets the app's threads end within this test, so that what they post does not run in the next one. */
    @After
    public void stopServer() throws InterruptedException {
        server.stop();
        for (int i = 0; i < 100 && appThreadsRunning(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean appThreadsRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith("ktc.dairi.user.") && !frame.getClassName().contains("Test")) return true;
            }
        }
        return false;
    }

    void phone(String number) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(number);
    }

    /** What the device reports for a network type; null: it has no such radio. */
    void network(int type, NetworkInfo.State state) {
        NetworkInfo info = state == null ? null : ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, state);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(type, info);
    }

    /** The user presses and releases the back key; the screen is still open, asking first. */
    static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
    }

    /** Once the intro screen has closed, it sends no more logins. */
    void loginsStopped() throws InterruptedException {
        settle();
        settle();
        long sent = loginsSent();
        settle();
        settle();
        assertEquals(sent, loginsSent());
    }

    long loginsSent() {
        return new ArrayList<String>(server.log).stream().filter(line -> line.startsWith("POST /api/Login3")).count();
    }

    static Location location(double lat, double lon) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    String api() {
        return server.root() + "api/";
    }

    /** Runs the main looper, 100 ms of its clock a step, until the condition holds. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the app's threads alone: what they post stays queued on the main looper. */
    static void meanwhile(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Gives the app's threads time to do what they would, then runs what they posted. */
    static void settle() throws InterruptedException {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T> T await(Supplier<T> value) {
        List<T> seen = new ArrayList<T>(1);
        until(() -> seen.add(value.get()) && seen.get(seen.size() - 1) != null);
        return seen.get(seen.size() - 1);
    }

    /** As the host: starts the activity that parent asked for with a result. */
    @SuppressWarnings("unchecked")
    static Activity launchNext(Activity parent) throws ClassNotFoundException {
        Intent intent = await(() -> shadowOf(parent).peekNextStartedActivityForResult()).intent;
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** As the host: waits until child closes and hands its result to parent. */
    static void returnResult(Activity parent, Activity child) {
        until(child::isFinishing);
        ShadowActivity.IntentForResult request = shadowOf(parent).getNextStartedActivityForResult();
        shadowOf(parent).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static Activity runNext(Activity parent) throws ClassNotFoundException {
        Activity child = launchNext(parent);
        returnResult(parent, child);
        return child;
    }

    /** A customer whose member number the server knows, on the map. */
    MainActivity customerOnMap() throws Exception {
        server.register(CUSTOMER_HP, "손님", "대리", "고객");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runNext(main);
        return main;
    }

    /** The next activity started with this action, from any context. */
    Intent started(String action) {
        return await(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (action.equals(i.getAction())) return i;
            }
            return null;
        });
    }

    static void toast(String text) {
        until(() -> ShadowToast.showedToast(text));
    }

    /** Presses the dialog's positive button, as the user would. */
    static void yes(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A driver whose member number the server knows, on the driver's main screen. */
    DriverMainActivity driverOnMain() throws Exception {
        server.register(DRIVER_HP, "김기사", "대리", "기사");
        phone(DRIVER_HP);
        app.getSharedPreferences("kic_dairi", 0).edit().putString("TYPE", "DRIVER").commit();
        DriverMainActivity main = Robolectric.buildActivity(DriverMainActivity.class).setup().get();
        runNext(main);
        return main;
    }

    /** A call that the server recorded from caller to driver. */
    void call(String caller, String driver) {
        StandInServer.Call call = new StandInServer.Call();
        call.regdate = "2026-12-17 09:00:00";
        call.cwnum = caller;
        call.address = "서울특별시 강남구";
        call.drivers = Collections.singletonList(driver);
        server.calls.add(call);
    }

    /** Opens the history from btn02 and reads its one row. */
    static Object historyRow(Activity main) throws ClassNotFoundException {
        main.findViewById(R.id.btn02).performClick();
        ListView list = launchNext(main).findViewById(R.id.listHistory);
        until(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        return list.getAdapter().getItem(0);
    }

    /** The older package "kic.dairi.user", installed with a launcher activity. */
    void oldPackage() {
        ResolveInfo old = new ResolveInfo();
        old.activityInfo = new ActivityInfo();
        old.activityInfo.packageName = "kic.dairi.user";
        old.activityInfo.name = "kic.dairi.user.Main";
        old.nonLocalizedLabel = "old";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), old);
    }

    /** The shown dialog with this title. */
    static AlertDialog dialog(String title) {
        return await(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) return (AlertDialog) d;
            }
            return null;
        });
    }
}
