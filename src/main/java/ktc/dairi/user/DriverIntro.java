/*
 * Runs the driver's startup screen: once permissions are granted (on Android 6.0 and later) it
 * starts a background lookup of the API and TRS addresses, checks the network and the device's own
 * phone number, and then logs in on a worker thread. The login posts the encrypted number to the
 * API server and saves the returned owner details in the "kic_dairi_driver" preferences, while the
 * server lookup saves the addresses in "kic_dairi". A handler retries the login until a cwnum
 * arrives, and a separate 10-second timer closes the screen regardless. Every exit returns
 * RESULT_OK, with a "result" extra only for the network, phone and permission failures.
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
import okhttp3.RequestBody;
import okhttp3.Response;

public class DriverIntro extends Activity {

	int cnttime=0; //카운트시간
	/**
	 * Starts as the APISERVER intent extra. It is volatile because the server-lookup thread
	 * replaces it while the login thread reads it.
	 */
	volatile String APISERVER = ""; //api서버주소
	String TRSURL = "";
	String phoneNumber = ""; //핸드폰번호
	/**
	 * The text "null" means no login has returned a cwnum yet, and loginhandler keeps retrying
	 * while it holds this value.
	 */
	String cwnum = "null";
	/**
	 * Created only after a login starts. Its single message fires after 10 seconds and ends the
	 * screen.
	 */
	Handler handler; //핸들러(유휴시간용)
	ImageView imageFrame;
	Aes128CargomanImpl aes;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_all_intro);
		aes = new Aes128CargomanImpl();

		APISERVER = getIntent().getStringExtra("APISERVER");

		// 안드로이드 6.0 권한 확인
		if (Build.VERSION.SDK_INT >= 23) {
			// On API 23 and later, initialize runs only after every listed permission is granted,
			// either right away or in onRequestPermissionsResult.
			checkVerify();
		} else {
			initialize();
		}
	}

	/**
	 * 	APP 초기 정보 너그과 휴대전화번호 정보를 가져온다
	 */
	private void initialize(){
		//서버정보 조회
		GET_SERVER();
		
		// The server lookup has already started on its own thread, so it still proceeds when this
		// check fails and the error dialog is shown.
		if (InternetCheck() != true) {
			MessageBox("네트워크 오류",  "인터넷연결을 확인 후 시작해주세요.");
		} else {
			try {
				TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				phoneNumber = telManager.getLine1Number();
				// Numbers in international form lose their first three characters and gain a
				// leading zero, e.g. "+821012345678" becomes "01012345678".
				if (phoneNumber.subSequence(0, 1).equals("+")) {
					phoneNumber = "0" + phoneNumber.substring(3);
				}
			} catch (Exception e) {
				Log.i("Edan", e.toString());
				// A missing permission, a null number or an empty string (subSequence throws) all
				// end here as null.
				phoneNumber = null;
			}

			if (phoneNumber == null) {
				MessageBox("휴대전화번호 오류", "휴대전화번호가 없습니다.");
				return;
			} else if (phoneNumber.length() < 9) {
                MessageBox("휴대전화번호 오류", "휴대전화번호가 없습니다.");
                return;
            }

			LoginProc();

			handler = new Handler() {
				public void handleMessage(Message msg) {
					setResult(RESULT_OK, null);
					finish();
				}
			};

			// Whether or not the login has finished, this closes the screen with RESULT_OK after
			// 10 seconds.
			handler.sendEmptyMessageDelayed(0, 10000);
		}
	}

	/**
	 * 	서버 정보조회 함수
	 * 	APISERVER	: 서버 API 주소
	 */
	private void GET_SERVER(){
		//서버 정보 조회
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					// The root comes from the SITE_ROOT preference, with a built-in default, and
					// both file names are appended to it.
					String root = getSharedPreferences("kic_dairi", MODE_PRIVATE).getString("SITE_ROOT", "https://storage.googleapis.com/site_root/");
					URL url = new URL(root + "vayos.txt");
					URL trsurl = new URL(root + "vayos_trs.txt");
					OkHttpClient client = new OkHttpClient();

					Request request = new Request.Builder().url(url).build();
					Response response = client.newCall(request).execute();

					String api = response.body().string();

					// A failure in either request skips the APISERVER assignment below, so the
					// address changes only when both files are read. The whole body of the first
					// file then becomes the prefix Login puts before endpoint names.
					Request trsrequest = new Request.Builder().url(trsurl).build();
					Response trsresponse = client.newCall(trsrequest).execute();
					TRSURL = trsresponse.body().string();
					// Login uses the address only once it is about to be stored for the main screen.
					APISERVER = api;
				} catch (Exception e) {
				}

				// Runs whether or not the downloads succeeded. After a failure it stores the
				// intent's APISERVER value and whatever TRSURL held before.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						SharedPreferences pref = getSharedPreferences("kic_dairi", MODE_PRIVATE);
						SharedPreferences.Editor editor = pref.edit();

						editor.putString("APISERVER", APISERVER);
						editor.putString("TRSURL", TRSURL);
						editor.commit();
					}
				});
			}
		});

		t.start();

	}

	@TargetApi(23)
	public void checkVerify(){
		// If any one of the six permissions is missing, all six are requested under request code
		// 1, which onRequestPermissionsResult checks.
		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
				checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
				checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
				checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
				checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
				checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
			// 아래의 shouldShowRequestPermissionRationale 메소드에서 권한에 대해 부정한 경우 true 가되며 사용자에게 권한 동의를 구해야하는 상황이 아닌경우는 false 가 됩니다.
			shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE);
			shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
			shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);

			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1 );
		} else {
			initialize();
		}
	}

	/**
	 * Starts one login attempt on a new thread. It reports the end to loginhandler on the main
	 * thread whether the attempt succeeded or not.
	 */
	public void LoginProc() {
		try {
			Thread t = new Thread(new Runnable() {
				public void run() {
					Login();
					Message msg = loginhandler.obtainMessage();
					loginhandler.sendMessage(msg);
				}
			});
			t.start();
		} catch (Exception e) {
			toast(e.toString());
		}
	}

	private void Login() {
		try {
			// An offline attempt returns without touching cwnum, so loginhandler schedules another
			// try.
			if (InternetCheck() != true)
				return;
			ConvertUtil util = new ConvertUtil();

            OkHttpClient client = new OkHttpClient();

            // Each field is AES-encrypted by the imported helper and has any newlines removed
            // before being form-encoded.
            RequestBody body = new FormBody.Builder()
                    .add("hp", aes.Encrypt(phoneNumber).replace("\n", ""))
                    .add("type", aes.Encrypt("대리").replace("\n", ""))
                    .add("level2", aes.Encrypt("기사").replace("\n", ""))
                    .build();

            Request request = new Request.Builder().url(APISERVER + "Login3").post(body).build();
            Response response = client.newCall(request).execute();

            // A non-2xx status is thrown as IOException and only logged below, leaving cwnum
            // unchanged.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Unexpected code " + response);
            }

            // Parses the body into a map of owner fields. Only the keys that are present are
            // copied into preferences.
            HashMap<String, String> dataMap = util.ParsingData(response.body().byteStream(),"1","OwnerInfo","");
            response.close();

			SharedPreferences pref = getSharedPreferences("kic_dairi_driver", MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();

			if (dataMap.containsKey("cwnum")) {
				editor.putString("cwnum", dataMap.get("cwnum"));
				// Setting this field is what lets loginhandler stop retrying and close the screen.
				cwnum = dataMap.get("cwnum");
			}
			if (dataMap.containsKey("addr01")) {
				editor.putString("addr01", dataMap.get("addr01"));
			}
			if (dataMap.containsKey("addr02")) {
				editor.putString("addr02", dataMap.get("addr02"));
			}
			if (dataMap.containsKey("phone")) {
				// The server's phone value is stored under the key sms.
				editor.putString("sms", dataMap.get("phone"));
			}
			if (dataMap.containsKey("name")) {
				editor.putString("NickName", dataMap.get("name"));
			}
			if (dataMap.containsKey("push")) {
				editor.putString("Push", dataMap.get("push"));
			}
			
			// Saves the current API address next to the owner data in the driver preferences,
			// separate from the copy GET_SERVER writes to kic_dairi.
			editor.putString("APISERVER", APISERVER);
			editor.commit();
		} catch (Exception e) {
			Log.i("Login", e.toString());
		}
	}

	public void toast(String msg) {
		if (msg == null)
			msg = "NULL";
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Every dialog opened here, for network or phone-number errors, closes the screen with the
	 * extra result set to network.
	 */
	public void MessageBox(String title, String Message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(Message);
		builder.setIcon(R.drawable.irio_icon_chauffeur_driver_128);
		builder.setPositiveButton("닫기", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent intent = getIntent();
				intent.putExtra("result", "network");
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		builder.show();
	}

	/**
	 * Receives one message for each finished login attempt.
	 */
	final Handler loginhandler = new Handler() {
		public void handleMessage(Message msg) {
			// 화면이 이미 닫혔으면 로그인을 다시 시도하지 않는다
			if (isFinishing())
				return;
			// While no cwnum has arrived, it waits 100 ms on the main thread and starts a new
			// attempt. This repeats until a login succeeds or the screen is finishing, e.g. after
			// the 10-second timer.
			if (cwnum.equals("null")) {
				try {
					Thread.sleep(100);
					LoginProc();
					return;
				} catch (Exception e) {
					setResult(RESULT_OK, null);
					finish();
					return;
				}
			} else {
				setResult(RESULT_OK, null);
				finish();
				return;
			}
		}
	};

	/**
	 * Returns true when either Wi-Fi or mobile is connected. When the mobile network info is null,
	 * only Wi-Fi counts.
	 */
	private boolean InternetCheck() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		wifi.isAvailable();
		boolean bWifi = wifi.isConnected();

		NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean bMobile = false;
		if (mobile != null) {
			mobile.isAvailable();
			bMobile = mobile.isConnected();
		}

		return bWifi || bMobile;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only request code 1 from checkVerify is handled. An empty result array leaves the screen
		// waiting without initializing.
		if (requestCode == 1 && grantResults.length > 0) {
			for (int i = 0; i < grantResults.length; i++) {
				// The first denied permission shows a non-cancelable dialog whose button returns
				// result permission. initialize runs only when none are denied.
				if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("알림").setMessage("권한을 허용해주셔야 앱을 이용할 수 있습니다.").setPositiveButton("종료", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							Intent intent = getIntent();
							intent.putExtra("result", "permission");
							setResult(RESULT_OK, intent);

							finish();
						}
					}).setCancelable(false).show();
					return;
				}
			}
			initialize();
		}
	}
}
