/*
 * Robolectric tests of the driver side of the app, run against the StandInServer in the inherited
 * server field. Each test checks what that server records and what ends up in the kic_dairi and
 * kic_dairi_driver preference files. Most tests first bring a registered driver onto
 * DriverMainActivity through the inherited driverOnMain helper. They then click a button, capture
 * the activity it starts, and hand that activity's result back to the main screen, as a device
 * would.
 */
package ktc.dairi.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import ktc.dairi.stub.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DriverTest extends AppTest {

    @Test
    public void driverIntroLogsTheDriverIn() {
        // The driver is registered before the intro starts, so the login finds a member; the
        // cwnum, nick name and API root it returns must land in the preference files checked
        // below.
        StandInServer.Member me = server.register(DRIVER_HP, "김기사", "대리", "기사");
        phone(DRIVER_HP);
        DriverIntro intro = Robolectric.buildActivity(DriverIntro.class).setup().get();
        // The intro finishing itself marks the end of the login round trip, so the preferences are
        // read only after it.
        until(intro::isFinishing);
        assertEquals(api(), app.getSharedPreferences("kic_dairi", 0).getString("APISERVER", null));
        SharedPreferences driver = app.getSharedPreferences("kic_dairi_driver", 0);
        assertEquals(me.cwnum, driver.getString("cwnum", null));
        assertEquals("김기사", driver.getString("NickName", null));
        assertEquals(api(), driver.getString("APISERVER", null));
    }

    @Test
    public void anUnknownDriverJoins() throws Exception {
        phone(DRIVER_HP);
        DriverMainActivity main = Robolectric.buildActivity(DriverMainActivity.class).setup().get();
        // No member exists for this phone, so the first step is expected to stop the login
        // attempts and move on to a join screen.
        runNext(main);
        loginsStopped();
        DriverJoin join = (DriverJoin) launchNext(main);
        back(join);
        join.txtName.setText("새기사");
        join.findViewById(R.id.btnSubmit).performClick();
        // Submitting before the checkbox is ticked is refused with a toast, so no member is
        // created until the second submit.
        toast("약관에 동의해 주셔야 진행됩니다.");
        join.findViewById(R.id.checkBox).performClick();
        join.findViewById(R.id.btnSubmit).performClick();
        // Once the member exists on the server, the API root is pointed at a path the server does
        // not serve. The follow-up login then fails and shows a login dialog; restoring the root
        // and submitting again lets the join finish and return its result.
        meanwhile(() -> server.member(DRIVER_HP, "기사") != null);
        join.APISERVER = server.root() + "gone/";
        dialog("로그인");
        join.APISERVER = api();
        join.findViewById(R.id.btnSubmit).performClick();
        returnResult(main, join);
        StandInServer.Member me = server.member(DRIVER_HP, "기사");
        assertEquals("새기사", me.name);
        // The main screen's cwnum must equal the new member's, which shows the join result reached
        // it.
        assertEquals(me.cwnum, main.cwnum);
    }

    @Test
    public void theDriverMainSetsTheAlarmSendsTheTokenAndReportsThePosition() throws Exception {
        DriverMainActivity main = driverOnMain();
        AlarmManager am = app.getSystemService(AlarmManager.class);
        // The pending intent of the next alarm is unwrapped through two shadows to read the
        // component it would start.
        assertEquals(DriverNotiService.class.getName(),
                shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        StandInServer.Member me = server.member(DRIVER_HP, "기사");
        until(() -> FirebaseInstanceId.getInstance().getToken().equals(me.token));
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location(37.5112345, 127.0598765));
        // The reported longitude is cut, not rounded, to five decimals: 127.0598765 becomes
        // "127.05987", where rounding would give 127.05988.
        until(() -> "127.05987".equals(me.poix));
        assertEquals("37.51123", me.poiy);
        // The address for the simulated point must be both stored in the driver preferences and
        // shown in positiontv.
        assertEquals("서울특별시 강남구 역삼동", app.getSharedPreferences("kic_dairi_driver", 0).getString("Address", null));
        until(() -> "서울특별시 강남구 역삼동".equals(((TextView) main.findViewById(R.id.positiontv)).getText().toString()));
    }

    @Test
    public void driverSettingsStoreTheInterval() throws Exception {
        DriverMainActivity main = driverOnMain();
        main.findViewById(R.id.btn01).performClick();
        DriverSetting setting = (DriverSetting) launchNext(main);
        // Before any edit, the distance field is hidden and the interval field shows 300000; the
        // test then stores 600000.
        assertEquals(View.GONE, setting.txtDistance.getVisibility());
        assertEquals("300000", setting.txtGpsInterval.getText().toString());
        setting.txtGpsInterval.setText("600000");
        setting.findViewById(R.id.btnSave).performClick();
        returnResult(main, setting);
        assertEquals("600000", app.getSharedPreferences("kic_dairi_driver", 0).getString("GpsInterval", null));
        // Clicking again after the result came back must start the settings screen for a result
        // once more.
        main.findViewById(R.id.btn01).performClick();
        assertEquals(DriverSetting.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void driverHistoryListsTheCallsItWasSent() throws Exception {
        StandInServer.Member customer = server.register(CUSTOMER_HP, "손님", "대리", "고객");
        DriverMainActivity main = driverOnMain();
        main.findViewById(R.id.btn02).performClick();
        DriverTRS_History empty = (DriverTRS_History) launchNext(main);
        // With no calls yet, the history screen shows its empty text.
        until(() -> ((TextView) empty.findViewById(R.id.txtEmpty)).getText().toString().equals("호출 이력이 없습니다."));
        // Removes the first history screen's start from the queue, so a later look at started
        // activities does not pick it up.
        shadowOf(main).getNextStartedActivityForResult();

        call(customer.cwnum, main.cwnum);
        // One row joins three lines with newlines: the call time, then caller name and phone, then
        // the start address.
        assertEquals("2026-12-17 09:00:00\n손님 " + CUSTOMER_HP + "\n서울특별시 강남구", historyRow(main));
    }

    @Test
    public void theDriverAppButtonOpensItsStorePage() throws Exception {
        DriverMainActivity main = driverOnMain();
        main.findViewById(R.id.btnAD).performClick();
        // The button must fire an ACTION_VIEW whose data is the store page of the driver package.
        assertEquals("market://details?id=ktc.KTC_Driver", started(Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void theDriverSideChecksTheVersionAndTheOldPackageAndExits() throws Exception {
        // A version is set for new_dairi_user and an old package is installed, so the main screen
        // must show the not-latest dialog and then offer to remove the old package.
        versions.put("new_dairi_user", "1.1");
        oldPackage();
        DriverMainActivity main = driverOnMain();
        dialog("최신 버전이 아닙니다.");
        yes(dialog("이전 버전 삭제"));
        assertEquals("package:kic.dairi.user", started(Intent.ACTION_DELETE).getDataString());
        back(main);
        yes(dialog("종료"));
        toast("종료합니다");
        assertTrue(main.isFinishing());
        // Confirming the exit must finish the screen and leave no location listener registered.
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    }
}
