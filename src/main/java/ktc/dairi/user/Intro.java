/*
 * Startup screen that checks runtime permissions, the network and the device's line number, then
 * logs the customer in before returning to its caller. onCreate goes through checkVerify and
 * onRequestPermissionsResult on API 23 and later, or straight to initialize on older devices.
 * initialize starts GET_SERVER's background fetch of the server addresses, reads the phone number
 * and calls LoginProc. LoginProc runs Login off the main thread, and loginhandler repeats it until
 * Login has filled cwnum, while a separate 10-second timer finishes the screen anyway. Login's
 * results go to the kic_dairi_user preferences and the fetched addresses go to kic_dairi.
 */
package ktc.dairi.user;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import cargoman.aes128.Aes128CargomanImpl;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Intro extends Activity {

    int 	 cnttime 	= 0;
    ImageView imageFrame ;
    /**
     * Base URL that Login appends endpoint names to. It starts as the caller's APISERVER extra and
     * is replaced from GET_SERVER's thread; volatile makes that write visible to the login thread.
     */
    volatile String APISERVER  = "";
    /**
     * Second address fetched by GET_SERVER; this class only saves it to preferences.
     */
    String   TRSURL		= "";
    Handler  handler;

    String   phoneNumber	= "";
    /**
     * Customer number from the login reply. It stays empty until Login finds a cwnum key, and
     * loginhandler keeps retrying while it is empty.
     */
    String   cwnum			= "";

    Aes128CargomanImpl aes;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.all_intro);

        aes = new Aes128CargomanImpl();

        Intent intent = getIntent();
        APISERVER = intent.getStringExtra("APISERVER");

        // Runtime permissions exist from API 23, so newer devices must grant them before
        // initialize runs; older devices grant them at install.
        if (Build.VERSION.SDK_INT >= 23) {
            checkVerify();
        } else {
            initialize();
        }
    }
    private void initialize() {
        // Starts the address download without waiting for it, so LoginProc below can run while
        // APISERVER still holds the caller's value.
        GET_SERVER();

        // 네트워크 체크 - 미 연결시 어플 종료
        if ( !InternetCheck() ) {
            MessageBox("네트워크 오류", "인터넷연결을 확인 후 시작해주세요.");
        } else {

            try {
                // A missing permission throws, and a null line number makes subSequence throw; the
                // catch turns both into null, which is rejected below.
                TelephonyManager telManager = (TelephonyManager) getSystemService(
                        Context.TELEPHONY_SERVICE);
                phoneNumber = telManager.getLine1Number();
                // An international number loses its first three characters and gains a leading 0,
                // e.g. +821012345678 becomes 01012345678. An empty string makes subSequence throw
                // and ends up as null.
                if ( phoneNumber.subSequence(0, 1).equals("+") ) {
                    phoneNumber = "0" + phoneNumber.substring(3);
                }
            } catch( Exception e ) {
                Log.i("Edan", e.toString());
                phoneNumber = null;
            }

            // 전화번호 체크
            if ( phoneNumber == null ) {
                MessageBox("휴대전화번호 오류", "휴대전화번호가 없습니다.");
                return;
            } else {
                // A number shorter than nine characters, such as an eight-digit result, is treated
                // as missing.
                if ( phoneNumber.length() < 9 ) {
                    MessageBox("휴대전화번호 오류", "휴대전화번호가 없습니다.");
                    return;
                }
            }

            LoginProc();

            // 10초 후 화면 종료
            handler = new Handler() {

                // 화면을 종료하는 메소드
                public void handleMessage(Message msg) {
                    setResult(RESULT_OK, null);
                    finish();
                }
            };

            // Whichever comes first ends the screen: loginhandler after a login that set cwnum, or
            // this timer 10000 ms after posting, even if no login has succeeded.
            handler.sendEmptyMessageDelayed(0, 10000);
        }
    }
    private void GET_SERVER() {

        // Network calls may not run on the main thread, so both downloads happen on a new thread
        // and only the preference write is sent back to it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The root can be overridden through the SITE_ROOT preference; the file names
                    // are appended directly, so the root must end with a slash.
                    String root		= getSharedPreferences("kic_dairi", MODE_PRIVATE).getString("SITE_ROOT", "https://storage.googleapis.com/site_root/");
                    URL url			= new URL(root + "vayos.txt");
                    URL url_trs		= new URL(root + "vayos_trs.txt");

                    OkHttpClient client = new OkHttpClient();
                    Request request 	= new Request.Builder().url(url).build();
                    Response response	= client.newCall(request).execute();
                    // The whole response body becomes the address, with nothing trimmed.
                    String api			= response.body().string();

                    request 	= new Request.Builder().url(url_trs).build();
                    response	= client.newCall(request).execute();
                    TRSURL		= response.body().string();
                    // Login uses the address only once it is about to be stored for the main screen.
                    APISERVER			= api;
                }  catch(Exception e) {
                }

                // Any download failure is swallowed, yet the preferences are still written, so
                // APISERVER and TRSURL keep whatever values they held before the failure.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferences pref = getSharedPreferences("kic_dairi", MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();

                        editor.putString("APISERVER",  APISERVER);
                        editor.putString("TRSURL",  TRSURL);
                        editor.commit();
                    }
                });
            }
        }).start();
    }
    @TargetApi(23)
    public void checkVerify() {
        // All six permissions must already be granted to skip the request; if any one is missing,
        // all six are requested again.
        if ((checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                && (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                && (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                && (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                && (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            initialize();
        } else {

            shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE);
            shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
            shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);

            // Request code 1 is the code onRequestPermissionsResult checks for.
            requestPermissions(new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                            , Manifest.permission.READ_EXTERNAL_STORAGE
                            , Manifest.permission.READ_PHONE_STATE
                            , Manifest.permission.RECORD_AUDIO
                            , Manifest.permission.ACCESS_FINE_LOCATION
                            , Manifest.permission.ACCESS_COARSE_LOCATION
                    }
                    , 1);
        }
    }
    public void LoginProc() {

        try {
            // Each call starts a new thread that runs Login once and then posts an empty message
            // to loginhandler, which decides on the main thread whether to try again.
            new Thread(new Runnable() {
                public void run() {
                    Login();
                    Message msg = loginhandler.obtainMessage();
                    loginhandler.sendMessage(msg);
                }
            }).start();
        } catch ( Exception e ) {
            toast( e.toString() );
        }
    }
    final Handler loginhandler = new Handler() {

        // 로그인 결과가 없으면 재시도, 있으면 화면 종료 (화면이 이미 닫혔으면 중단)
        public void handleMessage(Message msg) {

            // Ends the retry loop once the screen is finishing, for example after the 10-second
            // timer or an error dialog.
            if ( isFinishing() ) {
                return;
            }
            if ( cwnum.equals("") ) {
                try {
                    // Pauses the main thread for 100 ms before the next attempt; attempts continue
                    // until cwnum is set or the screen finishes.
                    Thread.sleep(100);
                    LoginProc();
                } catch( Exception e ) {
                    setResult(RESULT_OK, null);
                    finish();
                }
            } else {
                setResult(RESULT_OK, null);
                finish();
            }
        }
    };

    private void Login() {

        try {

            // 네트워크 체크
            if ( !InternetCheck() ) {
                return;
            }

            ConvertUtil 		conv    = new ConvertUtil();

            OkHttpClient client = new OkHttpClient();

            // Each value is encrypted with the AES helper, and newlines are removed from the
            // ciphertext before it goes into the form.
            FormBody formBody = new FormBody.Builder()
                    .add("hp", aes.Encrypt( phoneNumber ).replace("\n", "") )
                    .add("type", aes.Encrypt( "대리" ).replace("\n", "") )
                    .add("level2", aes.Encrypt( "고객" ).replace("\n", "") )
                    .build();

            // APISERVER is read here, at request time, so the request goes to whichever address is
            // current: the caller's extra or the one GET_SERVER fetched.
            Request request = new Request.Builder()
                    .url( APISERVER + "Login3" )
                    .post(formBody)
                    .build();

            Response response = client.newCall(request).execute();
            // A non-success status closes the response and throws into the catch below, which only
            // logs, so cwnum stays empty.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Unexpected code " + response);
            }

            // Keys missing from the parsed reply are skipped below, so only the fields present are
            // saved.
            HashMap<String, Object> hashMap = conv.ParsingData( response.body().byteStream(), "1", "OwnerInfo", "" );
            response.close();

            SharedPreferences pref = getSharedPreferences("kic_dairi_user", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            if ( hashMap.containsKey("cwnum") ) {
                editor.putString("cwnum", hashMap.get("cwnum").toString());
                // Setting this field is what ends the retry loop in loginhandler.
                cwnum = hashMap.get("cwnum").toString();
            }

            if ( hashMap.containsKey("addr01") ) {
                editor.putString("addr01", hashMap.get("addr01").toString());
            }

            if ( hashMap.containsKey("addr02") ) {
                editor.putString("addr02", hashMap.get("addr02").toString());
            }

            if ( hashMap.containsKey("phone") ) {
                // The reply's phone value is stored under the key sms.
                editor.putString("sms", hashMap.get("phone").toString());
            }

            if ( hashMap.containsKey("name") ) {
                editor.putString("NickName", hashMap.get("name").toString());
            }

            if ( hashMap.containsKey("push") ) {
                editor.putString("Push", hashMap.get("push").toString());
            }

            // APISERVER is stored whenever the reply parses, even when it has no cwnum.
            editor.putString("APISERVER",  APISERVER);
            editor.commit();
        } catch ( Exception e ) {
            Log.i("Login", e.toString());
        }
    }


    public void toast(String sMsg) {
        if ( sMsg == null ) {
            sMsg = "NULL";
        }
        Toast.makeText(this, sMsg, Toast.LENGTH_LONG).show();
    }

    public void MessageBox(String sTitle, String sMsg) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(sTitle);
        alert.setMessage(sMsg);
        alert.setIcon(R.drawable.vayo_icon_512);
        alert.setPositiveButton("닫기", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Closing any dialog shown through this method finishes with result=network on the
                // launching intent, including the phone-number errors.
                Intent intent=getIntent();

                intent.putExtra("result", "network");

                setResult(  RESULT_OK, intent);
                finish();
            }
        });
        alert.show();
    }
    private boolean InternetCheck() {

        final ConnectivityManager connMgr ;
        boolean				 bWifi = false;
        boolean				 bMobile = false;

        connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if ( wifi != null ) {
            wifi.isAvailable();
            bWifi = wifi.isConnected();
        }

        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if ( mobile != null ) {
            mobile.isAvailable();
            bMobile = mobile.isConnected();
        }

        // True when Wi-Fi or mobile data is connected; getNetworkInfo returns null for a type the
        // device lacks, and that type then counts as disconnected.
        return ( bWifi || bMobile);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array, which arrives when the request is interrupted, starts nothing and
        // shows nothing.
        if (requestCode == 1) {
            if (grantResults.length > 0 ) {
                for (int i=0; i<grantResults.length; ++i) {
                    // The first denied permission shows a non-cancelable dialog whose button
                    // finishes with result=permission; return stops the loop so only one dialog
                    // appears.
                    if ( grantResults[i] == PackageManager.PERMISSION_DENIED ) {
                        new AlertDialog.Builder(this)
                                .setTitle("알림")
                                .setMessage("권한을 허용해주셔야 앱을 이용할 수 있습니다.")
                                .setPositiveButton("종료", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Intent intent = getIntent();
                                        intent.putExtra("result", "permission");

                                        setResult(  RESULT_OK, intent);
                                        finish();
                                    }
                                })
                                .setCancelable(false)
                                .show();
                        return;
                    }
                }
                // Reached only when every entry was granted.
                initialize();
            }
        }
    }
}
