/*
 * Registration screen that prefills the device's line number and, on submit, sends the
 * registration and then logs in. MemberJoin runs ProcJoin on a worker thread, and joinhandler
 * reports the outcome on the main thread and calls loginProc. loginProc shows a progress dialog
 * and runs Login on another thread, and handler then decides whether to finish. The threads and
 * handlers share isLogin, where 13 marks no network, and rtnValue, the server's registration code.
 * The customer fields from Login go back to the caller as extras on the launching intent.
 */
package ktc.dairi.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import cargoman.aes128.Aes128CargomanImpl;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Join extends Activity {

    EditText 	txtPhoneNumber;
    EditText 	txtName;

    Button 		btnSubmit;
    Button		btnAgree;

    String 		APISERVER 		= "";
    /**
     * Network flag shared with the worker threads: InternetCheck sets it to 13 when offline, and
     * joinhandler and handler reset it to empty.
     */
    String 		isLogin 		= "";
    /**
     * Registration outcome written by ProcJoin: the server's rtnValue, or the text null when the
     * call fails or the key is missing.
     */
    String		rtnValue		= "";

    String   	phoneNumber     = "";
    ProgressDialog progressDialog;
    /**
     * Id of the managed progress dialog that onCreateDialog builds.
     */
    private final int PROGRESS_DIALOG	= 0;
    /**
     * The launching intent; Login adds customer extras to it, and it goes back as the result data.
     */
    Intent		intent			= null;
    Aes128CargomanImpl aes;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.all_login);

        intent 		= getIntent();
        APISERVER 	= intent.getStringExtra("APISERVER");

        aes = new Aes128CargomanImpl();

        // 전화번호 추출하기
        try {

            TelephonyManager telManager = (TelephonyManager) getSystemService(
                    Context.TELEPHONY_SERVICE);
            phoneNumber = telManager.getLine1Number();

            // An international number loses its first three characters and gains a leading 0, e.g.
            // +821012345678 becomes 01012345678.
            if ( phoneNumber.subSequence(0, 1).equals("+") ) {
                phoneNumber = "0" + phoneNumber.substring(3);
            }
        } catch( Exception e ) {

            Log.i("Edan", e.toString());
            // With no readable number the field starts empty, for the user to type it.
            phoneNumber = "";
        }

        initControls();
    }

    public void initControls() {

        // 입력란 셋팅
        txtPhoneNumber	= findViewById(R.id.txtPhoneNumber);
        txtName			= findViewById(R.id.txtName);

        txtPhoneNumber.setText(phoneNumber);

        // 버튼 셋팅
        btnSubmit		= findViewById(R.id.btnSubmit);
        btnAgree		= findViewById(R.id.btnAgree);


        btnSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {

                    CheckBox 		checkBox	= findViewById(R.id.checkBox);

                    // Registration needs the terms box ticked and a non-empty name. The phone
                    // number is taken from the field as typed, so an edited prefill is what gets
                    // sent.
                    if ( checkBox.isChecked() ) {

                        if ( txtName.getText().toString().equals("") ) {
                            toast("이름을 입력하셔야 합니다.");
                        } else {

                            phoneNumber = txtPhoneNumber.getText().toString();
                            MemberJoin();
                        }
                    } else {

                        toast("약관에 동의해 주셔야 진행됩니다.");
                    }
                } catch ( Exception e ) {
                }
            }
        });

        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    private void MemberJoin() {

        // Registration is skipped while the offline flag 13 is still set, until joinhandler has
        // reported it and cleared it.
        if (isLogin.equals("")) {

            new Thread(new Runnable() {

                public void run() {

                    try {

                        ProcJoin();
                        Message msg = joinhandler.obtainMessage();
                        joinhandler.sendMessage(msg);
                    } catch (Exception e) {

                        // No message is posted on this path, so the user sees no result.
                        isLogin = "";
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    final Handler joinhandler = new Handler() {
        // 가입 결과 안내 후 로그인 진행

        public void handleMessage(Message msg) {

            // The offline case is checked first because ProcJoin then skips the request and leaves
            // rtnValue as it was.
            if (isLogin.equals("13")) {
                toast("인터넷 연결을 확인하세요.");
                isLogin = "";
            } else if ( rtnValue.equals("null" )) {

                toast("회원 가입중 오류 입니다.\n1234-5678 로 문의 바랍니다.");
            } else if ( rtnValue.equals("9") ) {
                toast("이미 회원 가입이 되어 있습니다.\n로그인을 진행합니다.");

                // An already-registered user goes on to login just like a new one.
                loginProc();
            } else {
                // Any code other than null or 9 is treated as a successful registration.
                toast("가입 축하드립니다.\n로그인을 진행합니다.");

                loginProc();
            }
        }
    };

    private void ProcJoin() {

        // 네트워크 체크
        InternetCheck();

        // When offline, no request is sent and rtnValue is not changed.
        if ( isLogin.equals("13") ) {
        } else {

            try {

                ConvertUtil 		conv    = new ConvertUtil();

                OkHttpClient client = new OkHttpClient();

                FormBody formBody = new FormBody.Builder()
                        .add("hp", aes.Encrypt( phoneNumber ).replace("\n", "") )
                        .add("name", aes.Encrypt( txtName.getText().toString() ).replace("\n", "") )
                        .add("level1", aes.Encrypt( "대리" ).replace("\n", "") )
                        .add("level2", aes.Encrypt( "고객" ).replace("\n", "") )
                        .build();

                // The encrypted fields are posted to KtcMemberRegist3 under the current APISERVER
                // base.
                Request request = new Request.Builder()
                        .url( APISERVER + "KtcMemberRegist3" )
                        .post(formBody)
                        .build();

                Response response = client.newCall(request).execute();
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }

                HashMap<String, Object> hashMap = conv.ParsingData( response.body().byteStream(), "1", "Common", "" );
                response.close();

                // A reply without rtnValue is reported the same way as a failed call.
                if ( hashMap.containsKey( "rtnValue" ) ) {

                    rtnValue = hashMap.get( "rtnValue" ).toString();
                } else {

                    rtnValue = "null";
                }
            } catch ( Exception e ) {

                // 에러시
                rtnValue = "null";
            }
        }
    }

    private void loginProc() {

        try {

            // The spinner is shown before the thread starts; handler dismisses it once Login is
            // done.
            showDialog(PROGRESS_DIALOG);
            new Thread(new Runnable() {
                public void run() {

                    Login();
                    Message msg = handler.obtainMessage();
                    handler.sendMessage(msg);
                }
            }).start();
        } catch (Exception e) {

        }
    }
    final Handler handler = new Handler() {
        // 화면을 종료하는 메소드

        public void handleMessage(Message msg) {

            // When offline, a dialog is shown and the screen stays open so the user can submit
            // again.
            if (isLogin.equals("13")) {

                MessageBox("알림", "인터넷이 되지 않습니다.. \n인터넷을 확인해 주세요. ");
            } else {
                // Success depends only on a cwnum extra on the launching intent that is present
                // and not the text null.
                if ( !intent.hasExtra("cwnum") || intent.getStringExtra("cwnum").equals("null")) {
                    MessageBox("로그인", "로그인실패");
                } else {

                    setResult(RESULT_OK, intent);
                    finish();
                }
            }

            // The spinner is dismissed and the flag reset on every outcome, so a later submit can
            // run.
            dismissDialog(PROGRESS_DIALOG);
            isLogin = "";
        }
    };
    private void Login()  {

        // 네트워크 체크
        InternetCheck();

        if ( isLogin.equals("13") ) {
        } else {

            ConvertUtil 		conv    = new ConvertUtil();
            // The parameters go as one comma-separated string of key=value pairs through
            // ConvertUtil.DownloadAPIData to the Login2/ endpoint.
            String				str 	= "hp=" + phoneNumber + ",type=대리,level2=고객";
            HashMap<String, Object>    hashMap = conv.DownloadAPIData(APISERVER + "Login2/",  str, "1", "OwnerInfo", "");

            SharedPreferences pref = getSharedPreferences("kic_dairi_user", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            // cwnum, the two addresses and phone return to the caller as intent extras, while name
            // and push go to the kic_dairi_user preferences.
            if ( hashMap.containsKey("cwnum") ) {
                intent.putExtra("cwnum", hashMap.get("cwnum").toString());
            }

            if ( hashMap.containsKey("addr01") ) {
                intent.putExtra("addr01", hashMap.get("addr01").toString());
            }

            if ( hashMap.containsKey("addr02") ) {
                intent.putExtra("addr02", hashMap.get("addr02").toString());
            }

            if ( hashMap.containsKey("phone") ) {
                intent.putExtra("phone", hashMap.get("phone").toString());
            }

            if ( hashMap.containsKey("name") ) {
                editor.putString("NickName", hashMap.get("name").toString());
            }

            if ( hashMap.containsKey("push") ) {
                editor.putString("Push", hashMap.get("push").toString());
            }

            editor.putString("APISERVER",  APISERVER);
            editor.commit();
        }
    }

    private void InternetCheck() {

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

        // This only sets the flag and never clears it; clearing is left to the handlers.
        if ( !( bWifi == true || bMobile == true ) ) {

            isLogin = "13";
        }
    }


    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            try {

                AlertDialog.Builder alert = new AlertDialog.Builder( this );
                alert.setTitle("종료");
                alert.setMessage("종료 하시겠습니까?");
                alert.setPositiveButton("예", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent=getIntent();
                        // Choosing yes finishes with cwnum set to x on the launching intent.
                        intent.putExtra("cwnum", "x");
                        setResult(  RESULT_OK, intent);
                        finish();
                    }
                });
                alert.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alert.show();
            } catch( Exception e ) {
            }
            // Back is always consumed, so this screen closes through the dialog only.
            return true;
        }
        return super.onKeyDown( keyCode, event );
    }

    protected Dialog onCreateDialog(int id) {

        // Only PROGRESS_DIALOG is built; the activity keeps the returned dialog, so it is created
        // on the first showDialog and reused after that.
        if ( id != PROGRESS_DIALOG )
            return null;

        progressDialog = new ProgressDialog( this  );
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER );
        progressDialog.setMessage("로그인 중입니다..\n\n잠시만 기다려 주세요..");

        return progressDialog;
    }

    public void MessageBox(String sTitle, String sMsg) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(sTitle);
        alert.setMessage(sMsg);
        // A null listener only dismisses the dialog, so the screen stays open, unlike the close
        // button in Intro.
        alert.setPositiveButton("닫기", null);
        alert.show();
    }
    public void toast(String sMsg) {
        if ( sMsg == null ) {
            sMsg = "NULL";
        }

        Toast.makeText(this, sMsg, Toast.LENGTH_LONG).show();
    }
}
