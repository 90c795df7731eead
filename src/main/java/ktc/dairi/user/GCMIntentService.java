package ktc.dairi.user;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class GCMIntentService extends GCMBaseIntentService {
    public String TRSURL;
    public String APISERVER;
    public String cwnum;

    NotificationManager NotifiMng;
    private static final int NOTISTATUSID = 1;

    public static final String ReceiveChat_Action = "ktc.magpie.TRS_Group.chattingmessage";

    // 음성 전송을 받는 부분
    public static final String SendGroupVoice_Action = "ktc.magpie.TRS_Group.message";
    public static final String SendGroupVoice_Action_ChatActivity = "ktc.magpie.TRS_Group_ChatActivity.message";

    public final int iTypeChat = 1;
    public final int iTypeVoice = 2;

    public GCMIntentService() {
        // Passes the project ID to the base service, which uses it as the sender ID for
        // registration.
        super(MainActivity.PROJECT_ID);
        Log.d("GCMIntentService", "GCM서비스 생성자 실행");
    }

    MyDBHelper myhistoryDB;

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }


    @Override
    protected void onRegistered(Context context, String regID) {
        Log.d("GCMIntentService", "등록ID:" + regID);

        // "kic_dairi" holds TYPE and the server addresses. cwnum comes from the role-specific file
        // chosen below.
        SharedPreferences pref = getSharedPreferences("kic_dairi", Activity.MODE_PRIVATE);
        String type = pref.getString("TYPE", "USER");
        APISERVER = pref.getString("APISERVER", "");
        TRSURL = pref.getString("TRSURL", "");

        SharedPreferences data;
        // Any TYPE other than "USER" reads the driver preference file.
        if (type.equals("USER")) {
            data = getSharedPreferences("kic_dairi_user", Activity.MODE_PRIVATE);
        } else {
            data = getSharedPreferences("kic_dairi_driver", Activity.MODE_PRIVATE);
        }

        cwnum = data.getString("cwnum", "");
        ServiceCheck = data.getString("ServiceCheck", "True");


        try {
            // GCM ID를 우선 서버에 동기화 시켜준다
            // 나중에 푸시 메시지를 보낼 수 있다.(특정 사용자(대리기사,사용자)에게 메시지 발송)
            Thread gthread = new Thread(new Runnable() {
                public void run() {
                    ConvertUtil convertUtil = new ConvertUtil();
                    // The parameter string has the form "cwnum=<cwnum>,GCMID=<regID>". An unset
                    // cwnum is sent as an empty value.
                    String sParameter = "cwnum=" + cwnum + ",GCMID=" + regID;
                    // 생성된 REGIST INFO ID를 회원가입 시킵니다.


                    Map<String, String> result = convertUtil.DownloadAPIData(APISERVER + "SaveGCMID/", sParameter, "1", "Common", "");

                    Message msg = handler.obtainMessage();
                    // Success means only that the response has an "rtnValue" key. Its value is
                    // logged but never checked.
                    if (result.containsKey("rtnValue")) {
                        Log.d("GCMIntentService", "서버 등록 결과:" + result.get("rtnValue"));
                        // 서버에 GCM ID가 정상적으로 들어갔을 때
                        msg.arg1 = 0;
                        handler.sendMessage(msg);

                    } else {
                        Log.d("GCMIntentService", "서버 등록 결과:" + "실패");
                        // 서버에 오류가 발생했을 때
                        msg.arg1 = 1;
                        handler.sendMessage(msg);
                    }
                }
            });
            gthread.start();
        } catch (Exception e) {

        }
    }

    // GCM ID 서버 등록 결과를 받는 핸들러 (실패 시 안내 메시지 표시)


    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                if (msg.arg1 != 0) {
                    toast("GCM 설정 실패:알림 메시지를 못받을 수 있습니다. \n다시 로그인 해 주세요.");

                }
            } catch (Exception e) {

            }
        }
    };

    public String ServiceCheck;

    @Override
    protected void onUnregistered(Context context, String regID) {
        Log.d("GCMIntentService", "해지ID:" + regID);
    }

    public String gcm_msg = null;
    public String Code = null;

    public String notice = null;
    public String noticeURL = null;

    public String voice_FileName = null;
    public String voice_strName = null;
    public String voice_hp = null;
    public String voice_time = null;
    public String voice_targetID = null;
    public String voice_targetCode = null;

    public String voiceGroup_FileName = null;
    public String voiceGroup_strID = null;
    public String voiceGroup_RoomName = null;
    public String voiceGroup_strName = null;
    public String voiceGroup_hp = null;
    public String voiceGroup_time = null;
    public String voiceGroupState = null;

    public String chatGroup_name = null;
    public String chatGroup_id = null;
    public String chatGroup_msg = null;
    public String chatGroup_date = null;
    public String chatGroup_time = null;

    public String ordernum = null;

    String voice;
    // 즉시타기 전용 변수
    String customer_cwnum;
    String hp;
    String poix;
    String poiy;
    String startaddr;
    String endaddr;
    String regdate;

    public String orderinfo = null;

    // 알림 메시지가 도착했을 때
    @Override
    protected void onMessage(Context context, Intent intent) {
        // 이곳은 실제로 푸시 메시지가 올라왔을 때를 처리한다.

        // Code =notice (공지사항) , voice 쪽애 보내나 , voiceGroup 음성보내나

        // A message without Code is ignored, and the Code of an earlier message stays.
        if (intent.getExtras().getString("Code") == null) {
            return;
        }
        Code = intent.getExtras().getString("Code");

        // Each Code fills only its own fields and leaves the others as they were. A Code that is
        // not listed here is ignored.
        if (Code.equals("notice")) {
            // 일반 공지사항
            notice = intent.getExtras().getString("Notice");
            showMessage();
        } else if (Code.equals("noticeWithImage")) {
            // 공지사항 with 이미지
            notice = intent.getExtras().getString("Notice");
            noticeURL = intent.getExtras().getString("NoticeURL");
            showMessage();
        } else if (Code.equals("voice")) {
            // 음성대화
            voice_FileName = intent.getExtras().getString("voice_FileName");
            voice_strName = intent.getExtras().getString("voice_strName");
            voice_hp = intent.getExtras().getString("voice_hp");
            voice_time = intent.getExtras().getString("voice_time");
            voice_targetID = intent.getExtras().getString("voice_targetID");
            voice_targetCode = intent.getExtras().getString("voice_targetCode");
            showMessage();
        } else if (Code.equals("voiceGroup")) {
            // 음성 그룹 대화
            voiceGroup_FileName = intent.getExtras().getString("voiceGroup_FileName");
            voiceGroup_strID = intent.getExtras().getString("voiceGroup_strID");
            voiceGroup_RoomName = intent.getExtras().getString("voiceGroup_RoomName");
            voiceGroup_strName = intent.getExtras().getString("voiceGroup_strName");
            voiceGroup_hp = intent.getExtras().getString("voiceGroup_hp");
            voiceGroup_time = intent.getExtras().getString("voiceGroup_time");
            showMessage();
        } else if (Code.equals("voiceGroupState")) {
            voiceGroupState = intent.getExtras().getString("voiceGroupState");
            showMessage();
        } else if (Code.equals("ChatGroup")) {
            // 채팅 그룹 대화
            chatGroup_name = intent.getExtras().getString("chatGroup_name");
            chatGroup_id = intent.getExtras().getString("chatGroup_id");
            chatGroup_msg = intent.getExtras().getString("chatGroup_msg");
            chatGroup_date = intent.getExtras().getString("chatGroup_date");
            chatGroup_time = intent.getExtras().getString("chatGroup_time");
            showMessage();
        } else if (Code.equals("CallTaxi")) {
            // 콜택시 요청이 왔을 때 대리기사에게..
            customer_cwnum = intent.getExtras().getString("cwnum");
            hp = intent.getExtras().getString("hp");
            poix = intent.getExtras().getString("poix");
            poiy = intent.getExtras().getString("poiy");
            startaddr = intent.getExtras().getString("startaddr");
            endaddr = intent.getExtras().getString("endaddr");
            showMessage();
        } else if (Code.equals("CallVoiceTaxi")) {
            // 콜택시 요청이 왔을 때 대리기사에게...(음성 즉시 타기)
            customer_cwnum = intent.getExtras().getString("cwnum");
            voice_strName = intent.getExtras().getString("name");
            hp = intent.getExtras().getString("hp");
            voice_FileName = intent.getExtras().getString("voice");
            poix = intent.getExtras().getString("poix");
            poiy = intent.getExtras().getString("poiy");
            regdate = intent.getExtras().getString("regdate");
            startaddr = intent.getExtras().getString("startaddr");
            endaddr = intent.getExtras().getString("endaddr");

            voice_targetCode = intent.getExtras().getString("voice_targetCode");
            showMessage();
        }
    }

    public void showMessage() {
        // 쓰레드가 실행되면서 handler를 호출함.

        Thread gthread = new Thread(new Runnable() {
            public void run() {
                handlerShow.sendEmptyMessage(0);
            }
        });
        gthread.start();
    }

    /**
     * Created when the service is constructed, so messages run on that thread's looper rather than
     * on the posting thread. Only CallTaxi, CallVoiceTaxi and voice do anything here. Other codes
     * only fill their fields.
     */
    private Handler handlerShow = new Handler() {

        public void handleMessage(android.os.Message msg) {


            if (Code.equals("CallTaxi")) {
                toast(customer_cwnum + ", " + hp + ", " + startaddr);
            } else if (Code.equals("CallVoiceTaxi")) {
                // 콜택시 요청이 왔을 때 대리기사에게..
                SharedPreferences dbPrefs = getSharedPreferences("kic_dairi", MODE_PRIVATE);
                Editor editor;
                String type = dbPrefs.getString("TYPE", "USER");
                // Users ignore CallVoiceTaxi. Only drivers open the view or download the file.
                if (type.equals("USER")) {
                    return;
                }

                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                // The view opens only when no phone call is active. During a call the file is just
                // downloaded, with no screen change.
                if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                    ActivityManager am = (ActivityManager) getBaseContext().getSystemService(ACTIVITY_SERVICE);
                    List<ActivityManager.RunningTaskInfo> taskListInfo = am.getRunningTasks(10);
                    for (ActivityManager.RunningTaskInfo aInfo : taskListInfo) {
                        if (aInfo.topActivity.getPackageName().equals(getPackageName())) {
                            ComponentName component = aInfo.topActivity;
                        }
                    }
                    /* 호출 메시지를 대리기사에게 푸시시 DriverNotiServiceVoiceView 엑티비티가 실행됨 */
                    try {
                        // The request fields are mapped onto the voice_* keys the driver view
                        // reads: hp becomes voice_hp, regdate becomes voice_time, and the customer
                        // cwnum becomes voice_targetID.
                        SharedPreferences sref = getSharedPreferences("kic_dairi_driver", MODE_PRIVATE);
                            /* voice_FileName", "voice_strName", "voice_hp", "voice_time", "voice_targetID", "voice_targetCode" 값을 준다 */
                        editor = sref.edit();
                        editor.putString("voice_FileName", voice_FileName);
                        editor.putString("voice_strName", voice_strName);
                        editor.putString("voice_hp", hp);
                        editor.putString("voice_time", regdate);
                        editor.putString("voice_targetID", customer_cwnum);
                        editor.putString("voice_targetCode", voice_targetCode);
                        // commit() writes synchronously, so the values are stored before the
                        // activity below starts and reads them.
                        editor.commit();
                        // 한번만 처리 되도록 하기 위해서 START SERVICE VOICE 가 떨어 졌을 때 START 가 닫히거나 두번 실행되지 않도록 처리

                        Intent sending = new Intent(getBaseContext(), DriverNotiServiceVoiceView.class);
                        //새로운 인텐트를 PendingIntent 객체에 포장
                        PendingIntent pintent = PendingIntent.getActivity(getBaseContext(), 0, sending, PendingIntent.FLAG_ONE_SHOT);
                        pintent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                } else {
                    // 통화중일 경우에는 대화 내용을 그대로 다운로드 합니다 하지만 아무런 팝업이나 화면전환은 일어나지 않아요 (저장만 됩니다. )
                    try {
                        // Runs the download off the handler's looper thread. Network I/O on the
                        // main thread throws on newer Android versions.
                        Thread gthread = new Thread(new Runnable() {
                            public void run() {
                                // 실제 음성 데이터를 받아 오는 처리 시작.
                                SaveTRSData();
                                // 작업 처리 끝
                            }
                        });
                        gthread.start();
                    } catch (Exception e) {

                    }

                }
            } else if (Code.equals("voice")) {
                // 음성대화
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                    try {
                        SharedPreferences dbPrefs = getSharedPreferences("kic_dairi", MODE_PRIVATE);
                        Editor editor;
                        String type = dbPrefs.getString("TYPE", "USER");
                        // The preference file and the view chosen further down must match the same
                        // TYPE test.
                        if (type.equals("USER")) {
                            SharedPreferences sref = getSharedPreferences("kic_dairi_user", MODE_PRIVATE);
                            /* voice_FileName", "voice_strName", "voice_hp", "voice_time", "voice_targetID", "voice_targetCode" 값을 준다 */
                            editor = sref.edit();
                            editor.putString("voice_FileName", voice_FileName);
                            editor.putString("voice_strName", voice_strName);
                            editor.putString("voice_hp", voice_hp);
                            editor.putString("voice_time", voice_time);
                            editor.putString("voice_targetID", voice_targetID);
                            editor.putString("voice_targetCode", voice_targetCode);
                            editor.commit();
                        } else {
                            SharedPreferences sref = getSharedPreferences("kic_dairi_driver", MODE_PRIVATE);
                            /* voice_FileName", "voice_strName", "voice_hp", "voice_time", "voice_targetID", "voice_targetCode" 값을 준다 */
                            editor = sref.edit();
                            editor.putString("voice_FileName", voice_FileName);
                            editor.putString("voice_strName", voice_strName);
                            editor.putString("voice_hp", voice_hp);
                            editor.putString("voice_time", voice_time);
                            editor.putString("voice_targetID", voice_targetID);
                            editor.putString("voice_targetCode", voice_targetCode);
                            editor.commit();
                        }

                        // 한번만 처리 되도록 하기 위해서 START SERVICE VOICE 가 떨어 졌을 때 START 가 닫히거나 두번 실행되지 않도록 처리
                        Intent sending;
                        if (type.equals("USER")) {
                            sending = new Intent(getBaseContext(), NotiServiceVoiceView.class);
                        } else {
                            sending = new Intent(getBaseContext(), DriverNotiServiceVoiceView.class);
                        }

                        //새로운 인텐트를 PendingIntent 객체에 포장
                        PendingIntent pintent = PendingIntent.getActivity(getBaseContext(), 0, sending, PendingIntent.FLAG_ONE_SHOT);
                        pintent.send();

                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                } else {
                    // 통화중일 경우에는 대화 내용을 그대로 다운로드 합니다 하지만 아무런 팝업이나 화면전환은 일어나지 않아요 (저장만 됩니다. )
                    try {
                        Thread gthread = new Thread(new Runnable() {
                            public void run() {
                                // 실제 음성 데이터를 받아 오는 처리 시작.
                                SaveTRSData();
                                // 작업 처리 끝
                            }
                        });
                        gthread.start();
                    } catch (Exception e) {

                    }

                }
            }

        }
    };

    public void NotificationShow(int capture) {
    }

    Notification noti;

    @Override
    protected void onError(Context context, String errorId) {
        Log.d("GCMIntentService", errorId);
    }

    public void toast(String msg) {
        // A null text is shown as "NULL" instead of being passed to makeText.
        Toast.makeText(this, msg == null ? "NULL" : msg, Toast.LENGTH_LONG).show();
    }

    public void MessageBox(String caption, String message) {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(caption);
        ad.setMessage(message);
        ad.setPositiveButton("닫기", null);
        ad.show();
    }

    public void SaveChatting(String room, String id, String data, String date, String time) {
        try {

            SQLiteDatabase db = myhistoryDB.getWritableDatabase();
            ContentValues values = new ContentValues();

            // The date is stored only on the first row saved for that date, and later rows of the
            // day leave it null. For example, saving A, A and B on one day stores the date on the
            // first row only.
            Cursor prevchatdate = db.rawQuery("SELECT * FROM ChattingHistoty where date like ?", new String[]{String.valueOf(date)});
            if (prevchatdate.getCount() <= 0) {
                values.put("date", date);
            }
            prevchatdate.close();

            // "limit 0,1" returns only the newest row with a non-null room. Rows saved without a
            // room are skipped.
            Cursor prevroom = db.rawQuery("SELECT room FROM ChattingHistoty where room is not null order by idx desc limit 0,1", null);
            if (prevroom.getCount() <= 0) {
                values.put("room", room);
            } else {
                prevroom.moveToNext();
                // The room is stored only when it differs from that newest room. In the A, A, B
                // example, rows one and three get a room and row two does not.
                if (!prevroom.getString(0).equals(room)) {
                    values.put("room", room);
                }
            }


            values.put("id", id);
            values.put("data", data);
            values.put("time", time);

            db.insert("ChattingHistoty", null, values);
            prevroom.close();
        } catch (Exception e) {
            e.printStackTrace();
            myhistoryDB.close();
        }
        myhistoryDB.close();
    }

    // 음성 자료를 받아서 내 핸드폰에 저장하는 함수
    public void SaveTRSData() {
        // PUBLIC 위치의 kic_dairi_driver 폴더에 음성 파일을 저장합니다.
        URL url;
        File filename = null;
        URLConnection conn = null;

        InputStream is = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        try {
            // The file name is appended to TRSURL as is, so TRSURL must end with "/" for the name
            // to become the last path segment.
            TRSURL = getSharedPreferences("kic_dairi", MODE_PRIVATE).getString("TRSURL", "");
            url = new URL(TRSURL + voice_FileName);
            conn = url.openConnection();
            is = conn.getInputStream();

            // public 위치에 kic_dairi_driver라는 폴더의 경로 설정.
            filename = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "kic_dairi_driver");
            // 만약 설정된 파일 경로에 kic_dairi_driver라는 폴더가 물리적으로 존재하지 않을경우...
            if (!filename.exists()) {
                // 폴더를 만들어 준다 mkdisr는 mkdir메서드와 달리 필요하다면 상위경로까지 전부 생성해주는 기능이 있습니다.
                filename.mkdirs();
            }
            // 위에 설정된 경로에 음성 파일 이름으로 파일 객체를 변수 'filename'에 설정합니다
            File voiceDir = filename;
            filename = new File(filename.getAbsolutePath() + "/" + voice_FileName);
            // 파일 경로가 kic_dairi_driver 폴더 안에 있는지 확인합니다.
            if (!filename.getCanonicalPath().startsWith(voiceDir.getCanonicalPath() + File.separator)) {
                throw new IOException("invalid voice file name: " + voice_FileName);
            }

            // 설정된 경로에 실제 파일이 존재하지 않을경우...
            if (!filename.exists()) {
                // 새로 하나 생성해줍니다.
                filename.createNewFile();
            }

            // 이미 같은 이름의 파일이 존재하는 경우
            else {
                // 현재 물리적으로 존재하는 해당 경로에 해당 파일을 물리적으로 지워주고
                filename.delete();
                // 다시 새로 생성해 줍니다.
                filename.createNewFile();
            }

            // 여기서부터 실제 데이터 다운로드 처리부입니다.

            // filename 이라는 위에 생성된 실제 파일에 쓰기 처리를 해줍니다.
            fos = new FileOutputStream(filename);
            // fos(file output stream)으로 받아온 실제 파일 객체에 쓰기 가능한 버퍼 스트림을형성해줍니다.
            bos = new BufferedOutputStream(fos);

            // 실제 데이터 내용을 읽어올 버퍼 공간을 byte타입의 배열로만들어 줍니다.
            // 1바이트단위로 읽기때문에 굉장히 느려지기 때문에 버퍼를 만들어 줍니다.
            byte[] buffer = new byte[1024];
            // 실제로 읽어온 바이트 수
            int readcount;

            // is라는 inputstream으로 연결된 실제 파일 스트림을 buffer라는 변수에 읽어 들입니다. 한번에 최대 1024바이트를 읽고
            // 모든 내용을 다 읽어 들였다면 is.read() 은 -1 을 리턴합니다.
            while ((readcount = is.read(buffer)) > 0) {
                // buffer는 배열 변수이기 때문에 0 번째 부터 readcount(읽은 바이트 수)까지 실제 파일에
                // 바이트 형태로 기록하겠다는 의미입니다.
                bos.write(buffer, 0, readcount);

            }

        } catch (Exception e) {
            e.printStackTrace();
            // 받다가 끊긴 파일은 지운다
            if (fos != null) {
                filename.delete();
            }
        } finally {
            // 스트림 종료
            try {
                // Each stream is closed in its own try, so a stream that was never opened (still
                // null) or a failing close does not skip the others. bos must close before fos,
                // because closing bos flushes its buffered bytes into fos.
                bos.close();
            } catch (Exception e) {
            }
            try {
                fos.close();
            } catch (Exception e) {
            }
            try {
                is.close();
            } catch (Exception e) {
            }
        }

    }
}
