/*
 * Robolectric tests of the push entry points: MyFirebaseMessagingService, GCMIntentService,
 * MyFirebaseInstanceIDService and the two notification services, plus the voice views they open.
 * Each service is started directly with a hand-built intent whose extras mimic a push payload. The
 * Code extra picks the branch, and the TYPE stored in the kic_dairi preferences decides whether a
 * voice call goes to the user side or the driver side. The tests then check preference files,
 * started activities, toasts, files written under external storage, and what the StandInServer
 * logged or stored.
 */
package ktc.dairi.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.nio.file.Files;

import ktc.dairi.stub.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class PushTest extends AppTest {

    /**
     * Builds and creates the service, then delivers one start command with flags 0 and start id 1.
     * It returns the instance so tests can read the fields the service filled in.
     */
    static <T extends Service> T start(Class<T> type, Intent intent) {
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    /**
     * Only Code is set here; callers chain the extras that branch expects.
     */
    static Intent message(String code) {
        return new Intent().putExtra("Code", code);
    }

    /**
     * Sender, cwnum 1001 and call time are fixed, so the file name is the only thing a test
     * varies, and it decides what gets downloaded.
     */
    Intent voiceTaxi(String file) {
        return message("CallVoiceTaxi").putExtra("cwnum", "1001").putExtra("name", "손님").putExtra("hp", CUSTOMER_HP)
                .putExtra("voice", file).putExtra("regdate", "2026-12-17 09:00:00");
    }

    /**
     * TYPE and TRSURL are written together with commit. TRSURL points at the server's voice path,
     * the base that voice file names are fetched from.
     */
    void type(String type) {
        SharedPreferences.Editor root = app.getSharedPreferences("kic_dairi", 0).edit();
        root.putString("TYPE", type).putString("TRSURL", server.root() + "voice/").commit();
    }

    /** The next activity started from any context whose class is the given one. */
    Intent startedActivity(Class<?> type) {
        // Drains queued starts until one has the wanted class; any other start is discarded.
        // Returning null when none matches leaves the retry to await.
        return await(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) return i;
            }
            return null;
        });
    }

    /**
     * Voice files are expected in the kic_dairi_driver folder under external storage.
     */
    static File voiceFile(String name) {
        return new File(Environment.getExternalStorageDirectory(), "kic_dairi_driver/" + name);
    }

    @Test
    public void aCallTaxiMessageToastsTheCaller() {
        MyFirebaseMessagingService push = start(MyFirebaseMessagingService.class, message("CallTaxi").putExtra("cwnum", "1001")
                .putExtra("hp", CUSTOMER_HP).putExtra("startaddr", "서울특별시 강남구"));
        // A second start carries only an hp extra. The expected toast still shows the cwnum, phone
        // and start address of the CallTaxi message.
        push.onStart(new Intent().putExtra("hp", DRIVER_HP), 2);
        toast("1001, " + CUSTOMER_HP + ", 서울특별시 강남구");
    }

    @Test
    public void aVoiceTaxiCallOpensTheDriverViewOnlyOnADriverInstall() throws Exception {
        type("USER");
        start(MyFirebaseMessagingService.class, voiceTaxi("1.mp4"));
        // settle gives background work time to run, so the absence checks below are meaningful.
        settle();
        assertFalse(app.getSharedPreferences("kic_dairi_driver", 0).contains("voice_FileName"));
        assertNull(shadowOf(app).getNextStartedActivity());

        type("DRIVER");
        start(MyFirebaseMessagingService.class, voiceTaxi("1.mp4"));
        // On a driver install, the voice view opens and all five voice fields are stored in the
        // driver preferences.
        startedActivity(DriverNotiServiceVoiceView.class);
        SharedPreferences driver = app.getSharedPreferences("kic_dairi_driver", 0);
        assertEquals("1.mp4", driver.getString("voice_FileName", null));
        assertEquals("손님", driver.getString("voice_strName", null));
        assertEquals(CUSTOMER_HP, driver.getString("voice_hp", null));
        assertEquals("2026-12-17 09:00:00", driver.getString("voice_time", null));
        assertEquals("1001", driver.getString("voice_targetID", null));
    }

    @Test
    public void duringAPhoneCallTheVoiceFileIsOnlyDownloadedIntoItsFolder() throws Exception {
        type("DRIVER");
        // An off-hook call state makes the service download the file but open no view.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        server.files.put("1.mp4", "voice".getBytes());
        server.files.put("../escape.mp4", "voice".getBytes());
        start(MyFirebaseMessagingService.class, voiceTaxi("1.mp4"));
        // "voice" is 5 bytes, so a length of 5 means the whole file has arrived.
        until(() -> voiceFile("1.mp4").length() == 5);
        assertArrayEquals("voice".getBytes(), Files.readAllBytes(voiceFile("1.mp4").toPath()));
        assertNull(shadowOf(app).getNextStartedActivity());

        server.files.put("2.mp4", "voice".getBytes());
        // A plain voice message is also only downloaded during a call.
        start(MyFirebaseMessagingService.class, message("voice").putExtra("voice_FileName", "2.mp4"));
        until(() -> voiceFile("2.mp4").length() == 5);
        assertNull(shadowOf(app).getNextStartedActivity());

        start(MyFirebaseMessagingService.class, voiceTaxi("../escape.mp4"));
        // A name with a parent-directory segment still reaches the server unchanged. Once that
        // request is logged and work has settled, no escape.mp4 may exist at the storage root.
        until(() -> server.log.contains("GET /voice/../escape.mp4"));
        settle();
        assertFalse(new File(Environment.getExternalStorageDirectory(), "escape.mp4").exists());
    }

    @Test
    public void aVoiceMessageIsStoredForTheInstallTypeAndOpensItsView() {
        type("USER");
        start(MyFirebaseMessagingService.class, message("voice").putExtra("voice_FileName", "2.mp4").putExtra("voice_strName", "기사")
                .putExtra("voice_hp", DRIVER_HP).putExtra("voice_time", "09:00"));
        startedActivity(NotiServiceVoiceView.class);
        assertEquals("2.mp4", app.getSharedPreferences("kic_dairi_user", 0).getString("voice_FileName", null));

        type("DRIVER");
        start(MyFirebaseMessagingService.class, message("voice").putExtra("voice_FileName", "3.mp4"));
        startedActivity(DriverNotiServiceVoiceView.class);
        assertEquals("3.mp4", app.getSharedPreferences("kic_dairi_driver", 0).getString("voice_FileName", null));
        // The driver message must leave the user side's stored file name, 2.mp4, untouched.
        assertEquals("2.mp4", app.getSharedPreferences("kic_dairi_user", 0).getString("voice_FileName", null));
    }

    @Test
    public void otherCodesAreOnlyStoredAndAMessageWithoutCodeIsIgnored() throws Exception {
        MyFirebaseMessagingService notice = start(MyFirebaseMessagingService.class, message("notice").putExtra("Notice", "공지"));
        // notice and ChatGroup payloads are only copied into fields. A message without Code leaves
        // Code null, starts nothing and shows no toast.
        assertEquals("공지", notice.notice);
        MyFirebaseMessagingService chat = start(MyFirebaseMessagingService.class, message("ChatGroup").putExtra("chatGroup_msg", "안녕"));
        assertEquals("안녕", chat.chatGroup_msg);
        MyFirebaseMessagingService none = start(MyFirebaseMessagingService.class, new Intent().putExtra("hp", CUSTOMER_HP));
        assertNull(none.Code);
        settle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aTokenRefreshSendsTheTokenOnlyWithAMemberAndAServer() throws Exception {
        start(MyFirebaseInstanceIDService.class, new Intent());
        settle();
        // With no cwnum or API root stored, a token refresh sends nothing.
        assertTrue(server.log.isEmpty());

        StandInServer.Member me = server.register(CUSTOMER_HP, "손님", "대리", "고객");
        app.getSharedPreferences("kic_dairi_user", 0).edit().putString("cwnum", me.cwnum).putString("APISERVER", api()).commit();
        start(MyFirebaseInstanceIDService.class, new Intent());
        until(() -> FirebaseInstanceId.getInstance().getToken().equals(me.token));

        server.stop();
        start(MyFirebaseInstanceIDService.class, new Intent());
        // With the server stopped, the send fails, and a failure line is logged under the
        // FCMIntentService tag.
        until(() -> ShadowLog.getLogsForTag("FCMIntentService").stream().anyMatch(log -> log.msg.startsWith("서버 등록 결과:실패")));
    }

    @Test
    public void gcmRegistrationSendsTheIdAndToastsWhenTheServerDoesNotAnswer() {
        StandInServer.Member me = server.register(CUSTOMER_HP, "손님", "대리", "고객");
        // Registration reads the API root from kic_dairi but the cwnum from kic_dairi_user. The
        // instance ID test above instead stores both in kic_dairi_user.
        app.getSharedPreferences("kic_dairi", 0).edit().putString("APISERVER", api()).commit();
        app.getSharedPreferences("kic_dairi_user", 0).edit().putString("cwnum", me.cwnum).commit();
        Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "gcm-1");
        start(GCMIntentService.class, registration);
        until(() -> "gcm-1".equals(me.token));

        // An API root the server does not serve makes the registration fail, which is reported by
        // toast.
        app.getSharedPreferences("kic_dairi", 0).edit().putString("APISERVER", server.root() + "gone/").commit();
        start(GCMIntentService.class, registration);
        toast("GCM 설정 실패:알림 메시지를 못받을 수 있습니다. \n다시 로그인 해 주세요.");
    }

    @Test
    public void aGcmMessageIsHandledLikeAPush() {
        // A RECEIVE intent takes the same paths as a Firebase push: the CallTaxi toast, the driver
        // voice view, and a download only during a call.
        start(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("Code", "CallTaxi")
                .putExtra("cwnum", "1001").putExtra("hp", CUSTOMER_HP).putExtra("startaddr", "서울특별시 강남구"));
        toast("1001, " + CUSTOMER_HP + ", 서울특별시 강남구");

        type("DRIVER");
        start(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(voiceTaxi("1.mp4")));
        startedActivity(DriverNotiServiceVoiceView.class);
        assertEquals("1.mp4", app.getSharedPreferences("kic_dairi_driver", 0).getString("voice_FileName", null));

        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        server.files.put("5.mp4", "voice".getBytes());
        start(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(voiceTaxi("5.mp4")));
        until(() -> voiceFile("5.mp4").length() == 5);
    }

    @Test
    public void theTenMinuteServicesSendTheTokenForTheirSideAndStop() {
        StandInServer.Member customer = server.register(CUSTOMER_HP, "손님", "대리", "고객");
        StandInServer.Member driver = server.register(DRIVER_HP, "김기사", "대리", "기사");
        app.getSharedPreferences("kic_dairi_user", 0).edit().putString("cwnum", customer.cwnum).putString("APISERVER", api()).commit();
        app.getSharedPreferences("kic_dairi_driver", 0).edit().putString("cwnum", driver.cwnum).putString("APISERVER", api()).commit();
        // Both members should receive this same Firebase token, each from the service of its own
        // side.
        String token = FirebaseInstanceId.getInstance().getToken();

        type("USER");
        NotiService user = start(NotiService.class, new Intent());
        until(() -> token.equals(customer.token));
        // Each service must stop itself once the token is sent.
        assertTrue(shadowOf(user).isStoppedBySelf());

        type("DRIVER");
        DriverNotiService drive = start(DriverNotiService.class, new Intent());
        until(() -> token.equals(driver.token));
        assertTrue(shadowOf(drive).isStoppedBySelf());
    }

    @Test
    public void theVoiceViewsShowTheSenderAndPlayTheFile() {
        type("USER");
        String url = server.root() + "voice/4.mp4";
        // Gives the shadow player a duration of 1000 and no preparation delay for this URL, so it
        // can prepare and start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        app.getSharedPreferences("kic_dairi_user", 0).edit().putString("voice_strName", "기사").putString("voice_hp", DRIVER_HP)
                .putString("voice_time", "09:00").putString("voice_FileName", "4.mp4").commit();
        NotiServiceVoiceView view = Robolectric.buildActivity(NotiServiceVoiceView.class).setup().get();
        assertEquals("기사", ((TextView) view.findViewById(R.id.txtName)).getText().toString());
        assertEquals(DRIVER_HP, ((TextView) view.findViewById(R.id.txtHp)).getText().toString());
        assertEquals("09:00", ((TextView) view.findViewById(R.id.txtTime)).getText().toString());
        until(() -> shadowOf(view.player).getState() == ShadowMediaPlayer.State.STARTED);
        // The player's source is TRSURL plus the stored name: server root, then voice/, then
        // 4.mp4.
        assertEquals(DataSource.toDataSource(url), shadowOf(view.player).getDataSource());

        app.getSharedPreferences("kic_dairi_driver", 0).edit().putString("voice_strName", "손님").putString("voice_FileName", "4.mp4").commit();
        // The driver view reads its sender and file from kic_dairi_driver instead of
        // kic_dairi_user.
        DriverNotiServiceVoiceView driver = Robolectric.buildActivity(DriverNotiServiceVoiceView.class).setup().get();
        assertEquals("손님", ((TextView) driver.findViewById(R.id.txtName)).getText().toString());
        until(() -> shadowOf(driver.player).getState() == ShadowMediaPlayer.State.STARTED);
    }
}
