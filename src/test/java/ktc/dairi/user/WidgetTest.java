package ktc.dairi.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Collections;

import ktc.dairi.stub.StandInServer;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = WidgetTest.ProviderWidgetManager.class)
public class WidgetTest extends AppTest {

    /** The home screen's widget host: an update for the provider reaches each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class ProviderWidgetManager extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Hands the views to the id-array overload for every id bound to this provider, so the
            // widget made by createWidget shows them.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Draining the main looper runs the receiver before the caller asserts, so its toasts and
        // preference writes are already there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A customer install that has logged in and knows its position. */
    StandInServer.Member customerWithPosition(String address) {
        // The member is registered on the server, so its cwnum is one the server accepts; for an
        // unknown cwnum the upload info call answers -1.
        StandInServer.Member me = server.register(CUSTOMER_HP, "손님", "대리", "고객");
        app.getSharedPreferences("kic_dairi", 0).edit().putString("TYPE", "USER").putString("APISERVER", api()).commit();
        // The position and address are kept as strings in the user file; the tests vary only the
        // address and the presence of cwnum.
        app.getSharedPreferences("kic_dairi_user", 0).edit().putString("cwnum", me.cwnum).putString("POIX", String.valueOf(LON))
                .putString("POIY", String.valueOf(LAT)).putString("Address", address).commit();
        return me;
    }

    boolean recording() {
        // A missing key reads as false, so a fresh install counts as not recording.
        return app.getSharedPreferences("kic_dairi_user", 0).getBoolean("isRecording", false);
    }

    @Test
    public void theWidgetsButtonsOpenTheLauncherAndSendItsBroadcasts() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // The manager shadow binds a Widget instance with the widget layout; getViewFor returns
        // the inflated view whose buttons are clicked below.
        int id = shadowOf(manager).createWidget(Widget.class, R.layout.widget);
        View widget = shadowOf(manager).getViewFor(id);
        widget.findViewById(R.id.widget_mainbtn).performClick();
        assertEquals(SelectUserType.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        widget.findViewById(R.id.widget_voicecallrecordbtn).performClick();
        toast("사용자용으로 로그인후 사용해주세요.");
        // TYPE USER clears the login refusal, so the send button reaches its next check: no
        // recording is running.
        app.getSharedPreferences("kic_dairi", 0).edit().putString("TYPE", "USER").commit();
        widget.findViewById(R.id.widget_voicecallsendbtn).performClick();
        toast("녹음중이 아닙니다.\n녹음후 사용해주세요.");
    }

    @Test
    public void recordingStartsWithAMemberAndAFullAddress() {
        customerWithPosition("서울특별시 강남구 역삼동");
        broadcast(Widget.ACTION_VOICECALL_RECORD);
        toast("녹음중입니다.");
        assertTrue(recording());
        // Starting a recording vibrates once for 300 ms.
        assertEquals(300, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void recordingIsRefusedWithoutCustomerPositionMemberOrFullAddress() {
        broadcast(Widget.ACTION_VOICECALL_RECORD);
        assertEquals("사용자용으로 로그인후 사용해주세요.", ShadowToast.getTextOfLatestToast());

        app.getSharedPreferences("kic_dairi", 0).edit().putString("TYPE", "USER").commit();
        broadcast(Widget.ACTION_VOICECALL_RECORD);
        // The install is now a customer but has no stored position, so the position check answers.
        assertEquals("위치정보를 확인 중 입니다.\n잠시후 사용해주세요.", ShadowToast.getTextOfLatestToast());
        // An empty list of allowed providers turns location off, and the GPS message now comes
        // instead of the position one.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "");
        broadcast(Widget.ACTION_VOICECALL_RECORD);
        assertEquals("GPS를 사용으로 변경한후 사용해주세요.", ShadowToast.getTextOfLatestToast());

        // Once a position is stored, the empty provider list no longer stops the broadcast: the
        // one-word address is checked and refused.
        customerWithPosition("서울특별시");
        broadcast(Widget.ACTION_VOICECALL_RECORD);
        assertEquals("자세한 주소정보를  얻지 못했습니다.\n잠시후 사용해주세요.", ShadowToast.getTextOfLatestToast());
        // With cwnum gone, the member message replaces the address one, so the member check runs
        // before the address check.
        app.getSharedPreferences("kic_dairi_user", 0).edit().remove("cwnum").commit();
        broadcast(Widget.ACTION_VOICECALL_RECORD);
        assertEquals("사용자정보가 없습니다.\n앱을 실행하여 로그인후 사용해주세요.", ShadowToast.getTextOfLatestToast());
        assertFalse(recording());
    }

    @Test
    public void sendingUploadsTheRecordingWithTheFirstTwoWordsOfTheAddress() throws Exception {
        // The driver is placed at 127.028 / 37.498 so that the server's distance search, 10000
        // metres when no distance is sent, finds it near the customer.
        StandInServer.Member driver = server.register(DRIVER_HP, "김기사", "대리", "기사");
        driver.poix = "127.02800";
        driver.poiy = "37.49800";
        StandInServer.Member me = customerWithPosition("서울특별시 강남구 역삼동");
        broadcast(Widget.ACTION_VOICECALL_SEND);
        assertEquals("녹음중이 아닙니다.\n녹음후 사용해주세요.", ShadowToast.getTextOfLatestToast());

        broadcast(Widget.ACTION_VOICECALL_RECORD);
        CustomerTest.recording("kic_dairi_user");
        broadcast(Widget.ACTION_VOICECALL_SEND);
        toast("전송하였습니다.");
        // The upload finishes off the main thread, so the test polls until the server has recorded
        // the call.
        until(() -> server.calls.size() == 1);
        StandInServer.Call call = server.calls.get(0);
        assertEquals(me.cwnum, call.cwnum);
        // Only the first two words of "서울특별시 강남구 역삼동" are sent: "서울특별시 강남구".
        assertEquals("서울특별시 강남구", call.address);
        assertEquals(Collections.singletonList(driver.cwnum), call.drivers);
        // Sending also clears the recording flag.
        assertFalse(recording());
    }

    @Test
    public void aRecordingSendsItselfAfterThirtySeconds() throws Exception {
        server.register(DRIVER_HP, "김기사", "대리", "기사").poix = "127.02800";
        // The second lookup by phone and driver level returns the member registered just above,
        // which then gets its latitude.
        server.member(DRIVER_HP, "기사").poiy = "37.49800";
        customerWithPosition("서울특별시 강남구 역삼동");
        broadcast(Widget.ACTION_VOICECALL_RECORD);
        CustomerTest.recording("kic_dairi_user");
        // No send broadcast is fired: the toast and the call come from the recording sending
        // itself.
        toast("시간 초과로 자동 전송 되었습니다.");
        until(() -> server.calls.size() == 1);
    }
}
