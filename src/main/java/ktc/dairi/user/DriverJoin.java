/*
 * Registers a driver by name and phone number, then logs them in and hands the owner details back
 * to the calling screen. The phone field is prefilled from the device, and submitting requires the
 * terms checkbox and a name. MemberJoin then runs ProcJoin on a worker thread, and joinhandler
 * reads its result code on the main thread. For a new or existing member, loginProc shows a
 * progress dialog and runs Login on another thread; handler then either shows an error dialog or
 * finishes with RESULT_OK. The string fields isLogin and rtnValue carry state between these
 * threads, and "13" in isLogin marks a missing network connection.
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
import okhttp3.RequestBody;
import okhttp3.Response;

public class DriverJoin extends Activity {
	/**
	 * The launching intent. Login writes the owner details into it, and it is returned as the
	 * result.
	 */
	Intent intent = null;
	String APISERVER = "";
	/**
	 * Empty means idle. InternetCheck sets it to 13 when offline, and the handlers reset it to
	 * empty after reporting.
	 */
	String isLogin = "";
	/**
	 * Result code from the registration call, or the text null when the call failed or returned no
	 * code.
	 */
	String rtnValue = "";
	String phoneNumber = "";

	EditText txtName;
	EditText txtPhoneNumber;

	Button btnAgree;
	Button btnSubmit;

	ProgressDialog progressDialog;
	/**
	 * The id passed to showDialog and matched in onCreateDialog.
	 */
	private final int PROGRESS_DIALOG = 0;
	Aes128CargomanImpl aes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_all_login);

		intent = getIntent();
		APISERVER = intent.getStringExtra("APISERVER");

		aes = new Aes128CargomanImpl();

		try {
			TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			phoneNumber = telManager.getLine1Number();
			// International numbers drop their first three characters and gain a leading zero, as
			// on the intro screen.
			if (phoneNumber.subSequence(0, 1).equals("+")) {
				phoneNumber = "0" + phoneNumber.substring(3);
			}
		} catch (Exception e) {
			Log.i("Edan", e.toString());
			// On any failure the field starts empty so the user can type a number.
			phoneNumber = "";
		}
		initControls();
	}

	public void initControls() {
		txtPhoneNumber = findViewById(R.id.txtPhoneNumber);
		txtName = findViewById(R.id.txtName);

		txtPhoneNumber.setText(phoneNumber);

		btnSubmit = findViewById(R.id.btnSubmit);
		btnAgree = findViewById(R.id.btnAgree);

		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					CheckBox chk = findViewById(R.id.checkBox);
					if (chk.isChecked()) {
						// A name is required. The phone number is then taken from the field as
						// typed, with no length check.
						if (txtName.getText().toString().equals("")) {
							toast("이름을 입력하셔야 합니다.");
						} else {
							phoneNumber = txtPhoneNumber.getText().toString();
							MemberJoin();
						}
					} else {
						toast("약관에 동의해 주셔야 진행됩니다.");
					}
				} catch (Exception e) {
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
		// A new registration starts only while isLogin is empty, meaning no offline state is
		// waiting to be reported.
		if (isLogin.equals("")) {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						ProcJoin();
						Message msg = joinhandler.obtainMessage();
						joinhandler.sendMessage(msg);
					} catch (Exception e) {
						isLogin = "";
						e.printStackTrace();
					}
				}
			});
			thread.start();
		}
	}

	private void ProcJoin() {
		InternetCheck();
		// When offline it returns without touching rtnValue. joinhandler checks isLogin first, so
		// that earlier value is not read.
		if (isLogin.equals("13"))
			return;

		try {
			ConvertUtil util = new ConvertUtil();

			OkHttpClient client = new OkHttpClient();

			// All four fields are AES-encrypted and have newlines removed, as in the intro
			// screen's login.
			RequestBody body = new FormBody.Builder()
					.add("hp", aes.Encrypt(phoneNumber).replace("\n", ""))
					.add("name", aes.Encrypt(txtName.getText().toString()).replace("\n", ""))
					.add("level1", aes.Encrypt("대리").replace("\n", ""))
					.add("level2", aes.Encrypt("기사").replace("\n", ""))
					.build();

			Request request = new Request.Builder().url(APISERVER + "KtcMemberRegist3").post(body).build();
			Response response = client.newCall(request).execute();

			if (!response.isSuccessful()) {
				response.close();
				throw new IOException("Unexpected code " + response);
			}

			HashMap<String, String> dataMap = util.ParsingData(response.body().byteStream(), "1", "Common", "");
			response.close();
			// A missing rtnValue key is treated like a failed call.
			if (dataMap.containsKey("rtnValue")) {
				rtnValue = dataMap.get("rtnValue");
			} else {
				rtnValue = "null";
			}
		} catch (Exception e) {
			rtnValue = "null";
		}
	}

	final Handler joinhandler = new Handler() {
		public void handleMessage(Message msg) {
			// The checks run in order: offline first, then a failed call, then 9 for an existing
			// member. Any other code counts as a new registration and proceeds to login.
			if (isLogin.equals("13")) {
				toast("인터넷 연결을 확인하세요.");
				isLogin = "";
			} else if (rtnValue.equals("null")) {
				toast("회원 가입중 오류 입니다.\n1500-0000 로 문의 바랍니다.");
			} else if (rtnValue.equals("9")) {
				toast("이미 회원 가입이 되어 있습니다.\n로그인을 진행합니다.");
				loginProc();
			} else {
				toast("가입 축하드립니다.\n로그인을 진행합니다.");
				loginProc();
			}
		}
	};

	private void loginProc() {
		try {
			// onCreateDialog creates the spinner on first use, and handler dismisses it after the
			// login thread reports.
			showDialog(PROGRESS_DIALOG);
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					Login();
					Message msg = handler.obtainMessage();
					handler.sendMessage(msg);
				}
			});
			t.start();
		} catch (Exception e) {
		}
	}

	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The attempt counts as a login only when Login put a cwnum extra other than the text
			// null into the launching intent.
			if (isLogin.equals("13")) {
				MessageBox("알림", "인터넷이 되지 않습니다.. \n인터넷을 확인해 주세요. ");
			} else if (!intent.hasExtra("cwnum") || intent.getStringExtra("cwnum").equals("null")) {
				MessageBox("로그인", "로그인실패");
			} else {
				setResult(RESULT_OK, intent);
				finish();
			}
			// On every outcome the spinner is dismissed and isLogin is reset, so the user can
			// submit again.
			dismissDialog(PROGRESS_DIALOG);
			isLogin = "";
		}
	};

	private void Login() {
		InternetCheck();
		if (isLogin.equals("13"))
			return;
		ConvertUtil util = new ConvertUtil();
		// Unlike the registration call, these fields are sent as one comma-separated parameter
		// string to Login2/ through ConvertUtil.DownloadAPIData.
		String params = "hp=" + phoneNumber + ",type=대리,level2=기사";
		HashMap<String, String> dataMap = util.DownloadAPIData(APISERVER + "Login2/", params, "1", "OwnerInfo", "");
		SharedPreferences pref = getSharedPreferences("kic_dairi_driver", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// cwnum, both addresses and the phone go into the result intent for the caller. Name and
		// push are stored in the kic_dairi_driver preferences.
		if (dataMap.containsKey("cwnum")) {
			intent.putExtra("cwnum", dataMap.get("cwnum"));
		}
		if (dataMap.containsKey("addr01")) {
			intent.putExtra("addr01", dataMap.get("addr01"));
		}
		if (dataMap.containsKey("addr02")) {
			intent.putExtra("addr02", dataMap.get("addr02"));
		}
		if (dataMap.containsKey("phone")) {
			intent.putExtra("phone", dataMap.get("phone"));
		}
		if (dataMap.containsKey("name")) {
			editor.putString("NickName", dataMap.get("name"));
		}
		if (dataMap.containsKey("push")) {
			editor.putString("Push", dataMap.get("push"));
		}

		editor.putString("APISERVER", APISERVER);

		editor.commit();
	}

	/**
	 * Sets isLogin to 13 when neither Wi-Fi nor mobile is connected, but never clears it. Callers
	 * compare isLogin right after calling it.
	 */
	private void InternetCheck() {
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

		if (bWifi == false && bMobile == false) {
			isLogin = "13";
		}
		return;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { // 키 다운 이벤트시
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: { // 뒤로
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("종료");
				builder.setMessage("종료 하시겠습니까?");
				builder.setPositiveButton("예", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = getIntent();
						intent.putExtra("cwnum", "x");
						setResult(RESULT_OK, intent);
						finish();
					}
				});
				builder.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});
				builder.show();
			} catch (Exception e) {
			}
			return true;
		}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case PROGRESS_DIALOG:
			progressDialog = new ProgressDialog(DriverJoin.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("로그인 중입니다..\n\n잠시만 기다려 주세요..");
			return progressDialog;
		default:return null;
		}
	}

	public void MessageBox(String title, String Message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(Message);
		// Closing only dismisses the dialog, and the screen stays open.
		builder.setPositiveButton("닫기", null);
		builder.show();
	}

	public void toast(String msg) {
		if (msg == null) {
			msg = "NULL";
		}
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
}
