/*
 * Handles Firebase data messages by type. onMessageReceived copies the fields for the message's
 * "Code" into instance fields. showMessage then starts a thread that posts an empty message to
 * handlerShow, which reads those same fields back. All of this works through shared mutable state,
 * so the handler acts on whatever values the latest message left behind. Only "CallTaxi",
 * "CallVoiceTaxi" and "voice" lead to any action: a toast, or storing the voice details and
 * opening a voice view activity, or downloading the voice file while a phone call is in progress.
 * SaveChatting writes chat rows to a SQLite history table.
 */
package ktc.dairi.user;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();
    public static final String ReceiveChat_Action = "ktc.magpie.TRS_Group.chattingmessage";
    public static final String SendGroupVoice_Action = "ktc.magpie.TRS_Group.message";
    public static final String SendGroupVoice_Action_ChatActivity = "ktc.magpie.TRS_Group_ChatActivity.message";
    private static final int NOTISTATUSID = 1;
    NotificationManager NotifiMng;
    public String gcm_msg = null;
    public String Code = null;
    public String notice = null;
    public String noticeURL = null;
    public String TRSURL;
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
    public String orderinfo = null;
    public String ServiceCheck = null;
    Notification noti = null;
    MyDBHelper myhistoryDB;
    public String cwnum;
    public String APISERVER;
    String customer_cwnum, hp, poix, poiy, startaddr, endaddr, regdate, voice;

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(TAG, "onMessageReceived");

        Map<String, String> data = remoteMessage.getData();
        // A message without "Code" is ignored entirely; the Code of an earlier message that
        // handlerShow has not handled yet stays.
        if (data.get("Code") == null) {
            return;
        }
        // Code is a field and is read again later by handlerShow, not passed along with the
        // message.
        Code = data.get("Code");

        if (Code.equals("notice")) {
            notice = data.get("Notice");
            showMessage();
        } else if (Code.equals("noticeWithImage")) {
            notice = data.get("Notice");
            noticeURL = data.get("NoticeURL");
            showMessage();
        } else if (Code.equals("voice")) {
            voice_FileName = data.get("voice_FileName");
            voice_strName = data.get("voice_strName");
            voice_hp = data.get("voice_hp");
            voice_time = data.get("voice_time");
            voice_targetID = data.get("voice_targetID");
            voice_targetCode = data.get("voice_targetCode");
            showMessage();
        } else if (Code.equals("voiceGroup")) {
            voiceGroup_FileName = data.get("voiceGroup_FileName");
            voiceGroup_strID = data.get("voiceGroup_strID");
            voiceGroup_RoomName = data.get("voiceGroup_RoomName");
            voiceGroup_strName = data.get("voiceGroup_strName");
            voiceGroup_hp = data.get("voiceGroup_hp");
            voiceGroup_time = data.get("voiceGroup_time");
            showMessage();
        } else if (Code.equals("voiceGroupState")) {
            voiceGroupState = data.get("voiceGroupState");
            showMessage();
        } else if (Code.equals("ChatGroup")) {
            chatGroup_name = data.get("chatGroup_name");
            chatGroup_id = data.get("chatGroup_id");
            chatGroup_msg = data.get("chatGroup_msg");
            chatGroup_date = data.get("chatGroup_date");
            chatGroup_time = data.get("chatGroup_time");
            showMessage();
        } else if (Code.equals("CallTaxi")) {
            // The sender's member number arrives under "cwnum" but goes into customer_cwnum, so
            // the cwnum field is left unchanged.
            customer_cwnum = data.get("cwnum");
            hp = data.get("hp");
            poix = data.get("poix");
            poiy = data.get("poiy");
            startaddr = data.get("startaddr");
            endaddr = data.get("endaddr");
            showMessage();
        } else if (Code.equals("CallVoiceTaxi")) {
            customer_cwnum = data.get("cwnum");
            voice_strName = data.get("name");
            hp = data.get("hp");
            voice_FileName = data.get("voice");
            poix = data.get("poix");
            poiy = data.get("poiy");
            regdate = data.get("regdate");
            startaddr = data.get("startaddr");
            endaddr = data.get("endaddr");
            voice_targetCode = data.get("voice_targetCode");
            showMessage();
        }

    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, so
     * handleMessage runs there instead of on the posting threads and can show toasts and start
     * activities.
     */
    private Handler handlerShow = new Handler() {
        public void handleMessage(Message msg) {
            // Code is read when the message is handled, so if two messages arrive close together,
            // both posts may see the second message's Code and fields.
            if (Code.equals("CallTaxi")) {
                toast(customer_cwnum + ", " + hp + ", " + startaddr);
            } else if (Code.equals("CallVoiceTaxi")) {

                // Only driver devices act on a voice taxi call; "USER", which is also the default,
                // returns at once.
                if (getSharedPreferences("kic_dairi", Context.MODE_PRIVATE).getString("TYPE", "USER").equals("USER"))
                    return;

                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                // When no call is active, the details are stored and the view is opened; during a
                // call, only the voice file is downloaded.
                if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                    ActivityManager am = (ActivityManager) getBaseContext().getSystemService(ACTIVITY_SERVICE);
                    // The loop stops at the first of up to 10 recent tasks whose top activity
                    // belongs to this package and keeps that activity's class name; if none
                    // matches, it keeps the package name of the last task checked.
                    List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(10);
                    String topAppPackage = "";
                    for (int i = 0; i < task.size(); i++) {
                        topAppPackage = task.get(i).topActivity.getPackageName();
                        if (topAppPackage.equals(getPackageName()))
                        {
                            topAppPackage = task.get(i).topActivity.getClassName();
                            break;
                        }
                    }

                    try {
                        // The taxi fields are mapped onto the generic voice keys: hp becomes
                        // voice_hp, regdate becomes voice_time, and the customer number becomes
                        // voice_targetID. commit writes them synchronously, so they are stored
                        // before the activity is launched.
                        SharedPreferences pref = getSharedPreferences("kic_dairi_driver", MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("voice_FileName", voice_FileName);
                        editor.putString("voice_strName", voice_strName);
                        editor.putString("voice_hp", hp);
                        editor.putString("voice_time", regdate);
                        editor.putString("voice_targetID", customer_cwnum);
                        editor.putString("voice_targetCode", voice_targetCode);
                        editor.commit();

                        Intent intent = new Intent(getBaseContext(), DriverNotiServiceVoiceView.class);
                        // The activity is started from the service by wrapping the intent in a
                        // one-shot PendingIntent with request code 0 and sending it at once.
                        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
                        pendingIntent.send();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // SaveTRSData does network and file I/O, so it runs on a new thread and
                        // not on the handler's thread.
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                SaveTRSData();
                            }
                        });

                        t.start();
                    } catch (Exception e) {

                    }
                }
            } else if (Code.equals("voice")) {
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                    try {
                        SharedPreferences prefs;
                        // The same six voice keys go into either the user or the driver store,
                        // chosen by TYPE exactly as in onTokenRefresh.
                        if (getSharedPreferences("kic_dairi", Context.MODE_PRIVATE).getString("TYPE", "USER").equals("USER")) {
                            prefs = getSharedPreferences("kic_dairi_user", MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("voice_FileName", voice_FileName);
                            editor.putString("voice_strName", voice_strName);
                            editor.putString("voice_hp", voice_hp);
                            editor.putString("voice_time", voice_time);
                            editor.putString("voice_targetID", voice_targetID);
                            editor.putString("voice_targetCode", voice_targetCode);
                            editor.commit();
                        } else {
                            prefs = getSharedPreferences("kic_dairi_driver", MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("voice_FileName", voice_FileName);
                            editor.putString("voice_strName", voice_strName);
                            editor.putString("voice_hp", voice_hp);
                            editor.putString("voice_time", voice_time);
                            editor.putString("voice_targetID", voice_targetID);
                            editor.putString("voice_targetCode", voice_targetCode);
                            editor.commit();
                        }

                        Intent intent;

                        // TYPE is read a second time, and the same test chooses between the user
                        // view and the driver view, matching the store written above.
                        if (getSharedPreferences("kic_dairi", Context.MODE_PRIVATE).getString("TYPE", "USER").equals("USER"))
                            intent = new Intent(getBaseContext(), NotiServiceVoiceView.class);
                        else
                            intent = new Intent(getBaseContext(), DriverNotiServiceVoiceView.class);

                        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
                        pendingIntent.send();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                SaveTRSData();
                            }
                        });

                        t.start();

                    } catch (Exception e) {

                    }
                }
            }
        }
    };

    /**
     * The message carries what = 0 and no data; handleMessage ignores it and works from the
     * fields.
     */
    public void showMessage() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                handlerShow.sendEmptyMessage(0);
            }
        });

        t.start();
    }


    public void NotificationShow(int type) {
    }


    public void toast(String msg) {
        // A null message is shown as the text "NULL" so makeText always gets a string.
        if (msg == null) msg = "NULL";
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    public void MessageBox(String title, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(text);
        // The button has a null listener, so pressing it only closes the dialog.
        builder.setPositiveButton("닫기", null);
        builder.show();
    }

    /**
     * Each call inserts one row. The date column is filled only when no existing row matches this
     * date, and the room column only when the room differs from the most recently recorded one.
     * For example, two messages in room A on the same day give a first row with date and room set
     * and a second row with both left null.
     */
    public void SaveChatting(String room, String id, String data, String date, String time) {
        //채팅 히스토리를 위한 디비 저장.
        try {
            SQLiteDatabase db = myhistoryDB.getWritableDatabase();

            ContentValues values = new ContentValues();
            // The pattern has no wildcards of its own, so LIKE acts as an equality test unless the
            // date text contains % or _.
            Cursor cur1 = db.rawQuery("SELECT * FROM ChattingHistoty where date like ?", new String[]{String.valueOf(date)});
            if (cur1.getCount() <= 0) {
                values.put("date", date);
            }
            cur1.close();

            // Ordering by idx descending with limit 0,1 returns the newest row that has a room
            // set, which is the current room marker.
            Cursor cur2 = db.rawQuery("SELECT room FROM ChattingHistoty where room is not null order by idx desc limit 0,1", null);
            if (cur2.getCount() <= 0) {
                values.put("room", room);
            } else {
                cur2.moveToNext();
                if (!cur2.getString(0).equals(room)) {
                    values.put("room", room);
                }
            }
            values.put("id", id);
            values.put("data", data);
            values.put("time", time);

            db.insert("ChattingHistoty", null, values);
            cur2.close();
        } catch (Exception ex2) {
            ex2.printStackTrace();
            myhistoryDB.close();
        }
        myhistoryDB.close();
    }

    public void SaveTRSData() {
        try {
            // TRSURL is read afresh on every call, and the file name from the message is appended
            // to it directly.
            TRSURL = getSharedPreferences("kic_dairi", MODE_PRIVATE).getString("TRSURL", "");
            URL url = new URL(TRSURL + voice_FileName);

            URLConnection connection = url.openConnection();

            InputStream is = null;
            BufferedOutputStream bos = null;
            FileOutputStream fos = null;

            try {


                is = connection.getInputStream();


                // Files go into a "kic_dairi_driver" folder on external storage whatever the TYPE,
                // and the folder is created on first use.
                File saveDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "kic_dairi_driver");

                if (!saveDir.exists()) {
                    saveDir.mkdirs();
                }

                File sFile = new File(saveDir.getAbsolutePath() + "/" + voice_FileName);
                // The canonical path must stay inside the save folder; a name such as "../x" would
                // leave it, so the method returns without writing, and the finally block still
                // runs.
                if (!sFile.getCanonicalPath().startsWith(saveDir.getCanonicalPath() + File.separator)) {
                    return;
                }
                // An existing file with the same name is deleted and recreated, so a new download
                // replaces the old one.
                if (!sFile.exists()) {
                    sFile.createNewFile();
                } else {
                    sFile.delete();
                    sFile.createNewFile();
                }

                fos = new FileOutputStream(sFile);
                bos = new BufferedOutputStream(fos);

                byte[] buffer = new byte[1024];

                int c;

                // With a 1024-byte buffer, read blocks until at least one byte arrives or returns
                // -1 at end of stream, so the loop copies everything until then.
                while ((c = is.read(buffer)) > 0) {

                    bos.write(buffer, 0, c);

                }


            } catch (Exception e) {

                e.printStackTrace();

            } finally {
                // Each close has its own try, so a null stream (because opening failed earlier) or
                // a failed close does not skip the rest. bos is closed first so its buffered bytes
                // are flushed into fos.
                try {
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
        } catch (Exception e) {
            // This outer catch handles failures before the streams exist, such as a malformed URL
            // or a failed openConnection.
            Log.i("SaveTRSData", e.toString());
        }
    }
}
