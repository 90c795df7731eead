/*
 * Drives the customer side end to end with Robolectric against the server that AppTest starts. It
 * covers the intro's checks and login, joining, the map's alarm, token and driver pins, position
 * updates, the hold-to-talk call button, the balloon, settings, history, the version and
 * old-package checks, and closing. Tests play the host by launching the screens an activity asks
 * for and handing back results. They wait through AppTest's helpers, either on the main looper or
 * on the app's own threads. Checks read server state back from members, recorded calls, uploaded
 * files and the request log.
 */
package ktc.dairi.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import ktc.dairi.stub.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class CustomerTest extends AppTest {

    /**
     * Registers a driver placed close to the device position that AppTest sets, so nearby-driver
     * searches return it.
     */
    StandInServer.Member nearDriver() {
        StandInServer.Member driver = server.register(DRIVER_HP, "김기사", "대리", "기사");
        driver.poix = "127.02800";
        driver.poiy = "37.49800";
        return driver;
    }

    /**
     * The intro reads the API and voice addresses from SITE_ROOT, then logs in with the device
     * number. It stores the member's cwnum, nickname, number and API address under
     * "kic_dairi_user".
     */
    @Test
    public void introReadsTheServerAddressesAndLogsTheMemberIn() {
        StandInServer.Member me = server.register(CUSTOMER_HP, "손님", "대리", "고객");
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        // The intro finishes itself once this flow is done, so its finishing marks the point at
        // which to check the preferences.
        until(intro::isFinishing);
        SharedPreferences root = app.getSharedPreferences("kic_dairi", 0);
        assertEquals(api(), root.getString("APISERVER", null));
        assertEquals(server.root() + "voice/", root.getString("TRSURL", null));
        SharedPreferences user = app.getSharedPreferences("kic_dairi_user", 0);
        assertEquals(me.cwnum, user.getString("cwnum", null));
        assertEquals("손님", user.getString("NickName", null));
        assertEquals(CUSTOMER_HP, user.getString("sms", null));
        assertEquals(api(), user.getString("APISERVER", null));
    }

    /**
     * Three intro stops are checked in turn: a denied permission, a disconnected mobile network
     * and a missing line number, each with its own dialog.
     */
    @Test
    public void introStopsWithoutPermissionsNetworkOrPhoneNumber() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        String[] asked = shadowOf(intro).getLastRequestedPermission().requestedPermissions;
        int[] answers = new int[asked.length];
        // Every other answer stays 0, which is PERMISSION_GRANTED, so only the fourth asked
        // permission counts as refused.
        answers[3] = PackageManager.PERMISSION_DENIED;
        intro.onRequestPermissionsResult(1, asked, answers);
        AlertDialog denied = dialog("알림");
        assertEquals("권한을 허용해주셔야 앱을 이용할 수 있습니다.", shadowOf(denied).getMessage().toString());
        yes(denied);
        // Confirming the refusal dialog ends the intro with "permission" in its result.
        assertEquals("permission", shadowOf(intro).getResultIntent().getStringExtra("result"));

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The original mobile info is kept so the network can be restored for the next case.
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        Robolectric.buildActivity(Intro.class).setup();
        dialog("네트워크 오류");

        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        // A null line number leaves the device without a phone number.
        phone(null);
        Intro noPhone = Robolectric.buildActivity(Intro.class).setup().get();
        AlertDialog noNumber = dialog("휴대전화번호 오류");
        // Eleven seconds of looper time show that the number dialog does not close the intro by
        // itself. Only its button ends it, with the result "network".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(noPhone.isFinishing());
        yes(noNumber);
        assertEquals("network", shadowOf(noPhone).getResultIntent().getStringExtra("result"));
    }

    /**
     * No member has the device number, so login fails and the map opens Join.
     */
    @Test
    public void anUnknownNumberJoinsAndTheMapStoresTheNewMemberNumber() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runNext(main);
        // The intro has closed by now and must not keep retrying the login behind the join screen.
        loginsStopped();
        Join join = (Join) launchNext(main);
        join.txtName.setText("새손님");
        // Submit checks run in this order: terms box, then name, then network. Each refusal only
        // shows a toast and sends nothing.
        join.findViewById(R.id.btnSubmit).performClick();
        toast("약관에 동의해 주셔야 진행됩니다.");
        join.txtName.setText("");
        join.findViewById(R.id.checkBox).performClick();
        join.findViewById(R.id.btnSubmit).performClick();
        toast("이름을 입력하셔야 합니다.");
        join.txtName.setText("새손님");
        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
        join.findViewById(R.id.btnSubmit).performClick();
        toast("인터넷 연결을 확인하세요.");
        // If a join had gone out despite the network check, its welcome toast would have shown by
        // now.
        settle();
        assertFalse(ShadowToast.showedToast("가입 축하드립니다.\n로그인을 진행합니다."));
        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
        join.findViewById(R.id.btnSubmit).performClick();
        // Join's result carries the new cwnum to the map, which keeps it both in the preferences
        // and in its field.
        returnResult(main, join);

        StandInServer.Member me = server.member(CUSTOMER_HP, "고객");
        assertEquals("새손님", me.name);
        assertEquals(me.cwnum, app.getSharedPreferences("kic_dairi_user", 0).getString("cwnum", null));
        assertEquals(me.cwnum, main.cwnum);
    }

    @Test
    public void aKnownNumberIsToldSoAndBackingOutClosesTheApp() throws Exception {
        // An unknown number sends the map to Join, where the back key asks before leaving.
        phone("01055556666");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runNext(main);
        Join join = (Join) launchNext(main);
        join.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        yes(dialog("종료"));
        // Backing out of Join with yes also closes the map.
        returnResult(main, join);
        assertTrue(main.isFinishing());

        phone(null);
        // Join can run alone when given APISERVER; without a line number, the phone field is typed
        // by hand.
        Join known = Robolectric.buildActivity(Join.class, new Intent(app, Join.class).putExtra("APISERVER", api())).setup().get();
        known.txtPhoneNumber.setText(CUSTOMER_HP);
        known.txtName.setText("손님");
        known.findViewById(R.id.checkBox).performClick();
        known.findViewById(R.id.btnSubmit).performClick();
        // meanwhile runs no looper, so the server already has the member while Join's handling of
        // the reply is still queued. The network goes off before that handling runs, and a notice
        // dialog appears.
        meanwhile(() -> server.member(CUSTOMER_HP, "고객") != null);
        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
        dialog("알림");
        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
        // A second submit for the now known number is told so, and Join returns that member's
        // cwnum as its result.
        known.findViewById(R.id.btnSubmit).performClick();
        toast("이미 회원 가입이 되어 있습니다.\n로그인을 진행합니다.");
        until(known::isFinishing);
        assertEquals(server.member(CUSTOMER_HP, "고객").cwnum, shadowOf(known).getResultIntent().getStringExtra("cwnum"));
    }

    /**
     * Opening the map schedules the alarm for NotiService, sends this install's push token, and
     * pins only the drivers near the device.
     */
    @Test
    public void theMapSetsTheAlarmSendsTheTokenAndShowsNearbyDrivers() throws Exception {
        nearDriver();
        // A driver registered far from the device must not become a pin.
        StandInServer.Member far = server.register("01011112222", "먼기사", "대리", "기사");
        far.poix = "129.07563";
        far.poiy = "35.17982";
        MainActivity main = customerOnMap();
        AlarmManager am = app.getSystemService(AlarmManager.class);
        assertEquals(NotiService.class.getName(),
                shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        StandInServer.Member me = server.member(CUSTOMER_HP, "고객");
        // The member's stored token must equal the Firebase token of this install.
        until(() -> FirebaseInstanceId.getInstance().getToken().equals(me.token));
        toast("정보 수신 완료");
        MapView map = main.findViewById(R.id.mapview);
        // Driver pins live in the last overlay, and the own pin in the first.
        MyItemizedOverlay cars = (MyItemizedOverlay) map.getOverlays().get(map.getOverlays().size() - 1);
        assertEquals(1, cars.size());
        assertEquals("김기사", cars.getItem(0).getTitle());
        assertEquals(DRIVER_HP, cars.getItem(0).getSnippet());
        MyItemizedOverlay own = (MyItemizedOverlay) map.getOverlays().get(0);
        assertEquals("내위치", own.getItem(0).getTitle());
        // GeoPoint uses microdegrees: 37.4979512 times 1E6 is 37497951.2, which the cast makes
        // 37497951.
        assertEquals((int) (LAT * 1E6), own.getItem(0).getPoint().getLatitudeE6());
    }

    /**
     * With no last known position, the own pin falls back to fixed microdegree coordinates.
     */
    @Test
    public void withoutAPositionTheOwnPinStandsAtSeoulCityHall() throws Exception {
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        MainActivity main = customerOnMap();
        MapView map = main.findViewById(R.id.mapview);
        MyItemizedOverlay own = (MyItemizedOverlay) map.getOverlays().get(0);
        assertEquals(37566793, own.getItem(0).getPoint().getLatitudeE6());
        assertEquals(126978157, own.getItem(0).getPoint().getLongitudeE6());
    }

    /**
     * A new fix is sent with its coordinates cut, not rounded, to five decimals: 127.0598765
     * becomes 127.05987, not 127.05988. The preferences keep the full value, and the address joins
     * admin area, locality and thoroughfare with spaces.
     */
    @Test
    public void eachFixIsGeocodedStoredSentAndShown() throws Exception {
        MainActivity main = customerOnMap();
        StandInServer.Member me = server.member(CUSTOMER_HP, "고객");
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location(37.5112345, 127.0598765));
        until(() -> "127.05987".equals(me.poix));
        assertEquals("37.51123", me.poiy);
        assertEquals("서울특별시 강남구 역삼동", me.address);
        SharedPreferences user = app.getSharedPreferences("kic_dairi_user", 0);
        assertEquals("127.0598765", user.getString("POIX", null));
        assertEquals("서울특별시 강남구 역삼동", user.getString("Address", null));
        // The address also shows in the map's position text.
        until(() -> "서울특별시 강남구 역삼동".equals(((TextView) main.findViewById(R.id.positiontv)).getText().toString()));

        // With only Wi-Fi present and ten seconds passed, the next fix must still reach the
        // server.
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        network(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location(37.5212345, 127.0698765));
        until(() -> "127.06987".equals(me.poix));
    }

    /**
     * Dispatches a bare touch event with the given action at (0, 0).
     */
    static void touch(android.view.View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /**
     * Waits for the app to create its recording folder, then writes known bytes to the file the
     * app uploads, so the uploaded content can be compared.
     */
    static File recording(String folder) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), folder + "/TRSSendMessage.mp4");
        until(() -> file.getParentFile().exists());
        Files.write(file.toPath(), "voice".getBytes());
        return file;
    }

    /**
     * Pressing the call button vibrates for 300 ms and starts recording. Releasing it uploads the
     * file under the call's idx, addresses the call to the nearby driver and deletes the local
     * file.
     */
    @Test
    public void holdingTheCallButtonRecordsAndReleasingUploadsTheCall() throws Exception {
        StandInServer.Member driver = nearDriver();
        MainActivity main = customerOnMap();
        // The call button needs a position, so the test waits for myPosition to fill.
        until(() -> !main.myPosition.equals(""));
        touch(main.findViewById(R.id.btn04), MotionEvent.ACTION_DOWN);
        assertEquals(300, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        File file = recording("kic_dairi_user");
        touch(main.findViewById(R.id.btn04), MotionEvent.ACTION_UP);
        until(() -> server.calls.size() == 1);
        StandInServer.Call call = server.calls.get(0);
        assertArrayEquals("voice".getBytes(), server.files.get(call.idx + ".mp4"));
        assertEquals(Collections.singletonList(driver.cwnum), call.drivers);
        assertEquals(server.member(CUSTOMER_HP, "고객").cwnum, call.cwnum);
        assertFalse(file.exists());
    }

    /** A recorder that got no audio yet: a device's then refuses to stop. */
    @Implements(MediaRecorder.class)
    public static class NoAudioYet extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            throw new RuntimeException("stop failed");
        }
    }

    /**
     * A stop that throws must still release the recorder and send no call, so the next press
     * records again with a new recorder.
     */
    @Test
    @Config(shadows = NoAudioYet.class)
    public void aReleaseBeforeAnyAudioSendsNothingAndFreesTheRecorder() throws Exception {
        MainActivity main = customerOnMap();
        until(() -> !main.myPosition.equals(""));
        touch(main.findViewById(R.id.btn04), MotionEvent.ACTION_DOWN);
        MediaRecorder first = main.recorder;
        touch(main.findViewById(R.id.btn04), MotionEvent.ACTION_UP);
        until(() -> ((ShadowMediaRecorder) Shadow.extract(first)).getState() == ShadowMediaRecorder.STATE_RELEASED);
        touch(main.findViewById(R.id.btn04), MotionEvent.ACTION_DOWN);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, ((ShadowMediaRecorder) Shadow.extract(main.recorder)).getState());
        assertTrue(server.calls.isEmpty());
    }

    /**
     * Without a geocoded address, the button shows a location error dialog. With one, a press held
     * past ten seconds sends the call by itself and shows a toast.
     */
    @Test
    public void theCallNeedsAnAddressAndSendsItselfAfterTenSeconds() throws Exception {
        nearDriver();
        AnswerGeocoder.answer.clear();
        MainActivity main = customerOnMap();
        touch(main.findViewById(R.id.btn04), MotionEvent.ACTION_DOWN);
        dialog("위치정보오류");

        // Thoroughfare is left empty here; admin area and locality are enough for the call to go
        // out.
        AnswerGeocoder.answer.add(new android.location.Address(java.util.Locale.KOREA));
        AnswerGeocoder.answer.get(0).setAdminArea("서울특별시");
        AnswerGeocoder.answer.get(0).setLocality("강남구");
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location(LAT, LON));
        until(() -> !main.myPosition.equals(""));
        touch(main.findViewById(R.id.btn04), MotionEvent.ACTION_DOWN);
        recording("kic_dairi_user");
        toast("시간 초과로 자동 전송 되었습니다.");
        until(() -> server.calls.size() == 1);
    }

    /**
     * Tapping a driver pin fills the map's first child, the balloon, with name and number.
     * Clicking the balloon starts ACTION_DIAL on a tel: uri of that number.
     */
    @Test
    public void tappingADriversBalloonOpensTheDialer() throws Exception {
        nearDriver();
        MainActivity main = customerOnMap();
        toast("정보 수신 완료");
        MapView map = main.findViewById(R.id.mapview);
        MyItemizedOverlay cars = (MyItemizedOverlay) map.getOverlays().get(map.getOverlays().size() - 1);
        cars.onTap(0);
        TextView balloon = (TextView) map.getChildAt(0);
        assertEquals("김기사\n" + DRIVER_HP, balloon.getText().toString());
        balloon.performClick();
        assertEquals("tel:" + DRIVER_HP, started(Intent.ACTION_DIAL).getDataString());
    }

    /**
     * A blank distance fails parsing, so nothing is stored. Whole numbers are stored, and the map
     * rereads the distance when the screen returns.
     */
    @Test
    public void settingsStoreWholeNumbersAndTheMapRereadsTheDistance() throws Exception {
        MainActivity main = customerOnMap();
        main.findViewById(R.id.btn01).performClick();
        Setting setting = (Setting) launchNext(main);
        assertEquals(CUSTOMER_HP, ((TextView) setting.findViewById(R.id.txtPhone)).getText().toString());
        setting.txtDistance.setText("");
        setting.findViewById(R.id.btnSave).performClick();
        assertEquals("숫자를 입력해 주세요.", ShadowToast.getTextOfLatestToast());
        assertFalse(app.getSharedPreferences("kic_dairi_user", 0).contains("distance"));
        setting.txtDistance.setText("3000");
        setting.txtGpsInterval.setText("120000");
        setting.findViewById(R.id.btnSave).performClick();
        returnResult(main, setting);
        assertEquals("3000", main.sDistance);
        assertEquals("120000", app.getSharedPreferences("kic_dairi_user", 0).getString("GpsInterval", null));
        main.findViewById(R.id.btn01).performClick();
        Setting backedOut = (Setting) launchNext(main);
        // Leaving with back still reports RESULT_OK, so the map accepts another open of the
        // settings afterwards.
        backedOut.onBackPressed();
        returnResult(main, backedOut);
        main.findViewById(R.id.btn01).performClick();
        assertEquals(Setting.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /**
     * Each history row holds the date, then name and number, then the address, on separate lines.
     */
    @Test
    public void historyListsTheMembersCalls() throws Exception {
        StandInServer.Member driver = nearDriver();
        MainActivity main = customerOnMap();
        call(main.cwnum, driver.cwnum);
        assertEquals("2026-12-17 09:00:00\n손님 " + CUSTOMER_HP + "\n서울특별시 강남구", historyRow(main));
    }

    /**
     * A server version above the app's offers the update. Yes closes the map and opens the store
     * page for this package.
     */
    @Test
    public void anOlderServerVersionOffersTheUpdateAndClosesTheApp() throws Exception {
        versions.put("new_dairi_user", "1.1");
        MainActivity main = customerOnMap();
        yes(dialog("최신 버전이 아닙니다."));
        assertTrue(main.isFinishing());
        assertEquals("market://details?id=ktc.dairi.user", started(Intent.ACTION_VIEW).getDataString());
    }

    /**
     * An equal version is only shown in a toast, and no update dialog is among those shown.
     */
    @Test
    public void theSameVersionOnlyShowsIt() throws Exception {
        customerOnMap();
        toast("버전 : 1.0");
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertNotEquals("최신 버전이 아닙니다.", String.valueOf(shadowOf((AlertDialog) shown).getTitle()));
        }
    }

    /**
     * An older package with a launcher activity makes the map offer its removal; yes starts
     * ACTION_DELETE for that package.
     */
    @Test
    public void anOldPackageWithALauncherIsOfferedForUninstall() throws Exception {
        oldPackage();
        customerOnMap();
        yes(dialog("이전 버전 삭제"));
        assertEquals("package:kic.dairi.user", started(Intent.ACTION_DELETE).getDataString());
    }

    /**
     * Confirming exit finishes with RESULT_OK and removes the location listeners. Another 31
     * seconds of looper time add nothing to the server log, so no timer keeps sending.
     */
    @Test
    public void backThenYesStopsTheTimersAndCloses() throws Exception {
        MainActivity main = customerOnMap();
        back(main);
        AlertDialog exit = dialog("종료");
        assertEquals("종료 하시겠습니까?", shadowOf(exit).getMessage().toString());
        yes(exit);
        toast("종료합니다");
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
        settle();
        int asked = server.log.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        settle();
        assertEquals(asked, server.log.size());
    }

    /**
     * An empty allowed-providers setting means location is off; yes on the terms dialog opens the
     * location source settings.
     */
    @Test
    public void withGpsOffTheTermsDialogOpensTheLocationSettings() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "");
        Robolectric.buildActivity(MainActivity.class).setup();
        yes(dialog("위치정보 수집 이용 약관"));
        assertNotNull(started(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
