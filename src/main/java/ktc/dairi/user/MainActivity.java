/*
 * Shows a map with the user's pin and nearby cars from the server, sends the user's coordinates
 * and geocoded address on a repeating timer, and records a voice message while the call button is
 * held, uploading it on release or after about ten seconds. onCreate wires the controls, starts
 * location updates and the send timer, then opens Intro; onActivityResult loads member data or
 * opens Join, after which CallGCM registers the push token, schedules an alarm and starts map
 * refresh. POIX (longitude), POIY (latitude) and myPosition are shared state: worker threads do
 * the network work and hand results to Handlers on the UI thread.
 */
package ktc.dairi.user;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cargoman.aes128.Aes128CargomanImpl;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Extends MapActivity so the layout can host a MapView; MapActivity requires isRouteDisplayed to
 * be overridden.
 */
public class MainActivity extends MapActivity { 
    //버전,업데이트 확인
	String phoneNumber = "";
	/**
	 * Member id sent in every server request. It is read from preferences with the string "null"
	 * as the default, and that string marks a user who has not joined yet.
	 */
	String cwnum ="";
	String addr1 = "";
	String addr2 = "";
	String sms ="";
	/**
	 * Written by CallSend on a worker thread and read by call_handler on the UI thread.
	 */
	String rtnValue ="";
	/**
	 * Base URL; every request appends a method name to it. It is set only in onActivityResult from
	 * the "kic_dairi" preferences file, so it is still null when onCreate passes it to Intro.
	 */
	String APISERVER;
	
	public String versionName = "";
	public String versionCode = "";
	/**
	 * Stays empty unless GetVersion gets a versionName back, and an empty value suppresses the
	 * update dialog.
	 */
	public String serverVersionName = "";
	
	/**
	 * Refreshed by InternetCheck before each request; call_handler checks it before looking at
	 * rtnValue.
	 */
	boolean bNetwork = false;
	/**
	 * Blocks a second Setting screen while one is open; it is cleared when any result with request
	 * code 1 arrives.
	 */
	boolean bSetting = false;
	
	public static String PROJECT_ID = "YOUR_PROJECT_ID";
	public static Context mContext;
	
	//GPS관련
	private LocationManager locM;
	private LocationListener locL;
	private String bestProvider;
	CountDownTimer MapTimer;
	private Criteria cri;		
	private Location currentLocation;
	private CountDownTimer connTimer;
	/**
	 * Tick interval of connTimer in milliseconds, kept as text because it comes from preferences;
	 * ConnectionTimer parses it with Integer.parseInt, so the stored value must be digits only.
	 */
	private String  GpsInterval = "60000";
	private int  nGpsInterval = 20000;
	/**
	 * Tick interval of MapTimer: the car map is refreshed about every 30 seconds.
	 */
	private int  mapInterval = 30000;
	/**
	 * Trimmed geocoder address from sendLocation; an empty string means no address has been
	 * resolved yet, which blocks both the call button and the car refresh.
	 */
	String myPosition  = "";
	/**
	 * First two words of myPosition joined by "!", set when the call button is pressed and sent by
	 * CallSend.
	 */
	String sendAddress = "";
	
	private Intent intent_Service;
	private PendingIntent sender_Service;
	
    /**
     * Null until the first CallGCM, so the repeating alarm is registered once per activity
     * instance.
     */
    private AlarmManager am = null;
	
	PowerManager mPm;
	PowerManager.WakeLock mWakeLock;
	Aes128CargomanImpl aes;
	/**
	 * Nearby cars drawn by ShowOrder; workThread replaces the whole list on the UI thread rather
	 * than editing it.
	 */
	private List<TextItem> mItems = new ArrayList<TextItem>();
	
	//지도에서 마커를 그려넣는 변수 
	Intent startintent;
	MapView mapView; 
	List<Overlay> mapOverlays; 
	MyItemizedOverlay itemizedOverlay; 
	MyItemizedOverlay itemizedOverlay2; 
	GeoPoint mypoint;  //내위치에 표시할 현재 위도경도
	GeoPoint point2;
	Drawable drawable; //이미지를 준비한다.
	Drawable drawable2; //이미지를 준비한다.
	/**
	 * True until the first ShowOrder, which alone centers the map on the user, zooms and shows the
	 * toast.
	 */
	boolean bCheck = true;
	/**
	 * Turns the TaxiCall result into a toast. Being offline wins over any stored rtnValue; the
	 * codes 1, -1, -2 and 0 each have their own message, and any other value shows nothing.
	 */
	final Handler call_handler = new Handler() {
		public void handleMessage(Message msg) {  
			
			if (!bNetwork) toast("인터넷 연결을 확인하세요.");
			else if (rtnValue.equals("1"))  toast("호출하였습니다.");
			else if (rtnValue.equals("-1")) toast("회원정보 확인에 실패하였습니다.");
			else if (rtnValue.equals("-2")) toast("현재위치에서 호출가능한\n대리가 없습니다.");
			else if (rtnValue.equals("0"))  toast("호출실패 하였습니다.");
			
		}
	};
	
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_activity_main);
        
        startintent = getIntent();
        // Keeps the screen on while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 

        // If the cipher cannot be created, aes stays null and the token upload in CallGCM fails
        // inside its own try block.
        try {aes = new Aes128CargomanImpl();} 
        catch (Exception e) {toast(e.toString());} 
               
        // InitControls must run first: the first send-timer tick fires as soon as InitProc starts
        // it, and its handler writes to positiontv.
        InitControls();
       	InitProc();
       
        try
        {
	        //인트로 화면실행
	        new Thread(new Runnable(){
	        	public void run(){
					Intent intent = new Intent(MainActivity.this, Intro.class);
					intent.putExtra("APISERVER",APISERVER);
					startActivityForResult(intent,0);
	        	}
	        }).start();
        }
        catch(Exception e){toast(e.toString());}
    }

    public void InitControls()
    {
			maintimeBar = findViewById(R.id.maintimebar);
			
		    //환경설정.
	        Button btn = findViewById(R.id.btn01);
	        btn.setOnClickListener(new View.OnClickListener() 
	        {
				public void onClick(View v) 
				{	
					// Without this guard a double tap could open two Setting screens;
					// onActivityResult resets the flag.
					if(bSetting)return;
					bSetting = true;
					Intent intent = new Intent(MainActivity.this,Setting.class);
					intent.putExtra("APISERVER",APISERVER);
					intent.putExtra("cwnum", cwnum);
					intent.putExtra("phoneNumber", phoneNumber);
					intent.putExtra("add1", addr1);
					intent.putExtra("add2", addr2);
					intent.putExtra("sms", sms);
					// Request code 1: on return onActivityResult clears bSetting and rereads the
					// stored distance.
					startActivityForResult(intent,1);
					overridePendingTransition(android.R.anim.slide_in_left,
			                android.R.anim.slide_out_right);
				}
	        });

	        //대리 히스토리
	        btn = findViewById(R.id.btn02);
	        btn.setOnClickListener(new View.OnClickListener() 
	        {
				public void onClick(View v) 
				{
					Intent intent = new Intent(MainActivity.this,TRS_History.class);
					intent.putExtra("APISERVER",APISERVER);
					intent.putExtra("cwnum", cwnum);
					// Shares request code 1 with Setting, so returning from the history screen
					// also clears bSetting and rereads the distance.
					startActivityForResult(intent,1);
					overridePendingTransition(android.R.anim.slide_in_left,
			                android.R.anim.slide_out_right);
				}
	        });
	        
	        
	        //대리호출버튼.
	        btn = findViewById(R.id.btn04);
	        // Press starts a recording and release stops and uploads it; returning true on
	        // ACTION_DOWN keeps the MOVE and UP events coming to this listener.
	        btn.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) 
				{
					if (event.getAction() ==MotionEvent.ACTION_DOWN) 	
					{
							try 
							{ 
								Log.e("녹음중","대리 호출");
								// No resolved address yet: the user is told, and chkGpsService may
								// offer the location settings.
								if(myPosition.equals(""))
								{
									MessageBox("위치정보오류","주소정보가 없습니다.\n");
									chkGpsService();
								}
								else
								{
									// At least two space-separated words are needed. For "Seoul
									// Jung-gu Sejong-daero", sendAddress becomes "Seoul!Jung-gu".
									String[] sSplit = myPosition.split(" ");
									if(sSplit.length >=2) //구주소가 맞음.
									{
										sendAddress = sSplit[0]+"!"+sSplit[1];
										// Pushes the current position to the server again before
										// recording begins; ConnectionSend runs on its own thread,
										// so recording is not delayed.
										ConnectionSend(); //수동 기사 위치 재 전송
										
										//녹화 시작
										RecordStart();	
									}
									else
									{
										MessageBox("위치정보오류","자세한 주소정보가 없습니다.");
									}
								}
							} 
							catch (Exception e) {
								
							}
						return true;
					} 
					else if (event.getAction() ==MotionEvent.ACTION_MOVE) 	
					{
						return true;
					}
					else if (event.getAction() ==MotionEvent.ACTION_UP) 		
					{
			        	try 
						{
			        		// Hides the countdown at once; RecordStop returns at its isRecording
			        		// check when the timeout has already stopped the recording.
			        		maintimeBar.setProgress(0);
			        		maintimeBar.setVisibility(View.INVISIBLE);
			        		// RecordStop uploads over HTTP, so it runs off the UI thread, where
			        		// Android does not allow network access.
			        		new Thread(new Runnable()
							{
								public void run()
								{
									RecordStop();
								}
							}).start();
						} 
						catch (Exception e) 
						{
							maintimeBar.setProgress(0);
			        		maintimeBar.setVisibility(View.INVISIBLE);
			        		Log.e("Upload", e.getMessage());
						}
						return true;
					}
					else
					{
						return false;
					}
				}
	        });
	        
	        positiontv = findViewById(R.id.positiontv);
    }
    
    public void InitProc()
    {
        //초기값 가져오기
        SharedPreferences pref = getSharedPreferences("kic_dairi_user",MODE_PRIVATE);
        // Defaults are 60000 ms between position sends and a distance of "10000" for the car
        // search.
        GpsInterval = pref.getString("GpsInterval", "60000");
        sDistance = pref.getString("distance", "10000");

        // Sets POIX and POIY from the last known location or the saved values before the first
        // timer tick sends them.
        MapDataLoad();

        //지속적으로 좌표 전달하기
        ConnectionTimer();
        // CountDownTimer calls onTick right away on start, so the first position send happens now.
        connTimer.start();
    }
    /**
     * Does the request on a worker thread, then posts to call_handler, which reads rtnValue and
     * bNetwork on the UI thread.
     */
    private void CallTaxi() {
		new Thread(new Runnable() {
			public void run() {
				try {
					CallSend();
					Message msg = call_handler.obtainMessage();
					call_handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
    public void CallSend()
    {
    	InternetCheck();
		// Offline returns early and leaves rtnValue as it was; call_handler reports the missing
		// network instead.
		if (!bNetwork)return;
		
		ConvertUtil conUtil =new ConvertUtil();
		String tmpPoix = "";
		String tmpPoiy = "";

		// Longitude is sent with "!" in place of the decimal point and cut to 9 characters:
		// 126.978157 gives "126!978157", then "126!97815". Shorter text, such as 126.5, is first
		// padded with zeros: "126!50000". A value of 0 or below leaves the field empty.
		if (POIX >0)tmpPoix = (Double.toString(POIX) + "000000").replace(".", "!").substring(0,9);
		// Latitude is cut to 8 characters: 37.566793 gives "37!566793", then "37!56679". Shorter
		// text is padded with zeros the same way.
		if (POIY >0)tmpPoiy = (Double.toString(POIY) + "000000").replace(".", "!").substring(0,8);
		// Comma-separated key=value pairs, so none of the values may contain a comma.
		String sPosition = "cwnum=" + cwnum + ",poix=" + tmpPoix + ",poiy=" + tmpPoiy + ",address=" + sendAddress;
		
		Log.i("TaxiCall", sPosition);
		String method = "TaxiCall/";
		
		HashMap<String, String> map = conUtil.DownloadAPIData(APISERVER + method, sPosition, "1", "Common", "");
		
		// Without a rtnValue key, the previous value stays and call_handler shows the message for
		// it again.
		if (map.containsKey("rtnValue"))
		{
			rtnValue = map.get("rtnValue");
		}

    }
    
    /**
     * Set by RecordStart on the UI thread and cleared by RecordStop on a worker thread; the timer
     * chain and RecordStop both key off it.
     */
    private boolean isRecording = false;
	ProgressBar maintimeBar;
	TextView positiontv;
	
    //음성
	public MediaRecorder recorder = null;  
	public String FileName ="";
	Handler handlerRecord;
	/**
	 * Seconds elapsed in the current recording, also shown as the progress value.
	 */
	int val = 0;
	boolean RecordTimeOut = false;
	/**
	 * POIX holds longitude and POIY latitude, as set from Location; 0.0 means no position.
	 */
	public double POIX = 0.0;
	public double POIY = 0.0;
	private void RecordStart() {
		// A press while a recording is already running does nothing.
		if (!isRecording) {	
			isRecording = true;	
			
			Vibrator mVibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			mVibe.vibrate(300);
			try {
				// A missing or failing sound is ignored so recording still starts; the completion
				// listener releases the player.
				MediaPlayer mediaPlayer = MediaPlayer.create(this,R.raw.biff);
				mediaPlayer.setVolume(1.0f, 1.0f);
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) { mp.release(); }
				});
				mediaPlayer.start();
			} catch (Exception e) {
			}
			
			File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "kic_dairi_user");
			if (!folder.exists()) {
				folder.mkdirs();
			}

			// Stops and releases any recorder left over before a new one takes the microphone.
			if (recorder != null) {
				recorder.stop();
				recorder.release();
				recorder = null;
			}

			// MediaRecorder needs this order: audio source, output format, encoder and output
			// file, then prepare and start.
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			// The same file name is overwritten on every recording; RecordStop reads this path and
			// deletes the file after uploading.
			recorder.setOutputFile(folder.getAbsolutePath() + "/TRSSendMessage.mp4");

			try {				
				recorder.prepare();
				recorder.start(); // Recording is now started
				// The countdown starts only once recording has actually begun.
				RecordTimer();
			} catch (IllegalStateException e) {
				Toast.makeText(getApplicationContext(),"error : " + e.getMessage(), Toast.LENGTH_LONG).show();
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	private void RecordTimer()
	{
		val = 0;
		maintimeBar.setProgress(0);
		maintimeBar.setVisibility(View.VISIBLE);
 
		// Created on the UI thread, so every message below runs there and may touch maintimeBar.
		handlerRecord =new Handler()
        {
        	public void handleMessage(android.os.Message msg) 
      		{
        		try
                {
		    		// Once RecordStop clears isRecording, the chain stops rescheduling, so
		    		// releasing the button also ends the countdown.
		    		if (isRecording) {
		    			val++;
					 	maintimeBar.setProgress(val);
					 	// The first message arrives at once and each later one a second apart, so
					 	// val reaches 11 about ten seconds after the press and the recording is
					 	// sent automatically.
					 	if(val<=10) handlerRecord.sendEmptyMessageDelayed(0, 1000);
					 	else
					 	{
					 		RecordTimeOut = true;
					 		
					 		maintimeBar.setProgress(0);
				       		maintimeBar.setVisibility(View.INVISIBLE);
				       		// Upload goes to a worker thread, as on button release.
				       		new Thread(new Runnable()
							{
								public void run() 
								{
									RecordStop();
								}
							}).start();
					 		toast("시간 초과로 자동 전송 되었습니다.");
					 	}
					}
                }
                catch(Exception ex)
               	{
                	maintimeBar.setProgress(0);
             		maintimeBar.setVisibility(View.INVISIBLE);
               		toast("음성호출 전송 실패");
               	}
      			
      		}
        };
        handlerRecord.sendEmptyMessage(0);
	}
	/**
	 * Clears isRecording first so the countdown stops rescheduling even if recorder is null.
	 */
	private synchronized void RecordStop() // 녹음 중지
	{
		// The button release and the timeout each call this on their own thread. The lock makes
		// the later call wait and then return without stopping the recorder a second time.
		if (isRecording) {
			isRecording = false;
			if(recorder == null) return;
			
			try {
				// MediaRecorder.stop throws a RuntimeException when no valid audio was captured,
				// such as after a very short press.
				recorder.stop();
			} catch (RuntimeException e) {
				// Released too soon: no audio was recorded, so nothing is sent.
				Log.i("RecordStop", e.toString());
				recorder.release();
				recorder = null;
				return;
			}
			recorder.release();
			recorder = null;
			
			ConvertUtil conUtil =new ConvertUtil();

			//로컬디렉토리
			File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),"kic_dairi_user");
			String path = folder.getPath();
			String totalPath = path+ "/TRSSendMessage.mp4";
			
			//메소드 자체
			String method = "UploadFile_Ver3";
			
			// Upload endpoint; the file bytes are posted as the request body.
			String urlString = APISERVER + method;
			
			String idx = null;
			
			try
			{
				File sourceFile = new File(totalPath);
				FileInputStream mFileInputStream = new FileInputStream(sourceFile);
				URL connectUrl = new URL(urlString);
				HttpURLConnection conn = (HttpURLConnection) connectUrl.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "*****");
				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

				// Reads the file in chunks of at most 1 MB, sized from available(); the loop ends
				// when read returns 0 or -1.
				int bytesAvailable = mFileInputStream.available();
				int maxBufferSize = 1024 * 1024;
				int bufferSize = Math.min(bytesAvailable, maxBufferSize);
				byte[] buffer = new byte[bufferSize];
				int bytesRead = mFileInputStream.read(buffer, 0, bufferSize);	
				while (bytesRead > 0) {
					// Read file
					
					dos.write(buffer, 0, bufferSize);
					bytesAvailable = mFileInputStream.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = mFileInputStream.read(buffer, 0, bufferSize);
				}

				// 응답 처리
				int serverResponseCode = conn.getResponseCode();
				if (serverResponseCode == HttpURLConnection.HTTP_OK) {
					InputStream istream = conn.getInputStream();
					if(istream !=null)
					{			
						 // The server's rtnValue is the upload index sent with the follow-up
						 // request.
						 idx = ParsingData(istream);
					}
				}
				
				mFileInputStream.close();
				dos.flush();
				dos.close();
				
				// The recording is deleted after the attempt whether or not the upload succeeded.
				if(sourceFile.exists())sourceFile.delete();
				// Without an index there is no follow-up, so the recording goes unregistered.
				if(idx !=null)
				{				
					//업로드정보 전송
					String tmpPoix = "0";
					String tmpPoiy = "0";
					if (POIX >0)tmpPoix = (Double.toString(POIX) + "000000").replace(".", "!").substring(0,9);
					if (POIY >0)tmpPoiy = (Double.toString(POIY) + "000000").replace(".", "!").substring(0,8);
					String sUpload = "cwnum=" + cwnum + ",idx="+idx+",poix=" + tmpPoix + ",poiy=" + tmpPoiy+",distance="+sDistance+",type=대리";
					// The result of this registration is not checked.
					conUtil.DownloadAPIData(APISERVER + "UploadFileInfo_Group_Ver3_1/", sUpload, "1", "Common", "");
				}
				
				
			} 
			catch (Exception e) 
			{
				Log.i("RecordStop", e.toString());
			}

		}
	}
	/**
	 * Walks the XML events and returns the text of the first rtnValue element; it returns null
	 * when there is none or when parsing fails.
	 */
	public String ParsingData(InputStream data) 
	{
		try 
		{
			String tagName = "";
			XmlPullParserFactory parserCreator = XmlPullParserFactory.newInstance();
			XmlPullParser parser = parserCreator.newPullParser();
			parser.setInput(new InputStreamReader(data));

			int parserEvent = parser.next();

			while (parserEvent != XmlPullParser.END_DOCUMENT) 
			{
				switch (parserEvent) 
				{
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					tagName = parser.getName();

					if (tagName != null) 
					{
						if (tagName.equals("rtnValue"))
						{
							return parser.nextText();
						}
					}
					break;
				case XmlPullParser.TEXT:
					break;
				case XmlPullParser.END_TAG:
					break;
				case XmlPullParser.END_DOCUMENT:
					break;
				}
				parserEvent = parser.next();
			}
			return null;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    	// Results other than RESULT_OK are ignored for every request code.
    	if(resultCode == RESULT_OK)
    	{
	    	//인트로화면
	        if(requestCode == 0)
	        {
	        	// A null intent from Intro means carry on starting up; any returned intent closes
	        	// this activity.
	        	if(intent == null){
		        	try
		    		{
	        			//전화번호에서 가져오기
		        		TelephonyManager systemService = 
		                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		        		// Can throw when the number is unavailable; the catch then leaves
		        		// phoneNumber empty.
		        		phoneNumber = systemService.getLine1Number();
		        		// An international "+" number loses its first three characters and gains a
		        		// leading "0": "+82" followed by the rest becomes "0" followed by the
		        		// rest.
		        		if(phoneNumber.subSequence(0,1).equals("+"))
			        		phoneNumber="0"+phoneNumber.substring(3);
		    		}
		    		catch(Exception ex)
		    		{
		    			Log.i("Edan", ex.toString());
		    			phoneNumber ="";
		    		}
		    		
		        	try
		        	{
		    			//초기값 가져오기
	    				   SharedPreferences pref = getSharedPreferences("kic_dairi_user", MODE_PRIVATE);
		    				cwnum = pref.getString("cwnum", "null");
		    				addr1 = pref.getString("addr01", "null");
		    				addr2 = pref.getString("addr02", "null");
		    				sms = pref.getString("sms", "null");
		    				   SharedPreferences pref2 = getSharedPreferences("kic_dairi", MODE_PRIVATE);
		   					// The server URL comes from a different preferences file than the
		   					// member data.
		   					APISERVER =  pref2.getString("APISERVER", "");
		    				//화원정보 저장 받지 않은 경우 회원 입력창으로
		    				if(cwnum.equals("null"))
		    				{
		    					Intent myintent = new Intent(MainActivity.this,Join.class);
		    					myintent.putExtra("APISERVER",APISERVER);
		    					startActivityForResult(myintent,2);
		    					overridePendingTransition(android.R.anim.slide_in_left,
		    			                android.R.anim.slide_out_right);
		    					return;	
		    				}	
		    				
		    				// CallGCM builds the map and touches views, so it runs here on the UI
		    				// thread.
		    				CallGCM(); //지도출력하고 메시지 수신실행
		    				
		    				//이전 어플리케이션 확인
		    				DeleteBeforeVersion();
		    				//버전확인 및 업데이트 여부 확인
		    		        new Thread(new Runnable() {
		    		            public void run() {
		    		                GetVersion();
		    						Message msg = version_handler.obtainMessage(); 
		    				        version_handler.sendMessage(msg); 
		    		            }
		    		        }).start();
		        	}
		        	catch(Exception ex)
		        	{	
		        		Log.i("onActivityResult", ex.toString());
		        	}
	        	}
				else
				{
					try 
					{	// 종료
						setResult(RESULT_OK, startintent);
						finish();
					} catch (Exception e) {
						Log.i("onActivityResult", e.toString());
					}
				}
	        }
	        //셋팅값 받아오기
	        else if(requestCode == 1)
	        {
	        	bSetting = false;
				//초기값 가져오기
				SharedPreferences pref = getSharedPreferences("kic_dairi_user",MODE_PRIVATE);
				// Rereads the distance so later car searches and uploads use the stored value.
				sDistance = pref.getString("distance", "10000");
	        }
    		else if(requestCode == 2)
    		{
    			try
    			{
	    			// "x" from Join means the user quit; a missing extra throws, and the catch
	    			// only logs it.
	    			if(intent.getStringExtra("cwnum").equals("x"))
	    			{
	    				//종료
	    				setResult(RESULT_OK, startintent);
	    				finish();
	    			}
	    			else
	    			{
	    				//회원정보 저장
		        	   		cwnum = intent.getStringExtra("cwnum");
		    				addr1 = intent.getStringExtra("addr01");
		    				addr2 = intent.getStringExtra("addr02");
		    				sms = intent.getStringExtra("phone");
		    				   // Only cwnum is saved to preferences; addr1, addr2 and sms stay in
		    				   // fields for this session.
		    				   getSharedPreferences("kic_dairi_user", MODE_PRIVATE).edit().putString("cwnum",cwnum).commit();

		    				 //지도출력하고 메시지 수신실행
		    				CallGCM();
		    				
		    				//이전 어플리케이션 확인
		    				DeleteBeforeVersion();
		    				//버전확인 및 업데이트 여부 확인
		    		        new Thread(new Runnable() {
		    		            public void run() {
		    		                GetVersion();
		    						Message msg = version_handler.obtainMessage(); 
		    				        version_handler.sendMessage(msg); 
		    		            }
		    		        }).start();
	    			}
    			}
    			catch(Exception ex)
    			{
    				Log.i("onActivityResult", ex.toString());
    			}
    		}
    	}
    }
    
	//GPS서비스 확인하고 아래에 음성전송 서비스 시작하기
	private void MapDataLoad() 
	{
		chkGpsService();// GPS 활설화 확인
		try 
		{
			// Tries the network provider's last fix first.
			bestProvider = LocationManager.NETWORK_PROVIDER;
			locM = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			currentLocation = locM.getLastKnownLocation(bestProvider);
			// 단말기위치의 이벤트를 콜백으로 받기위한 리스너 등록.
			locL = new MyLocationListener();

			// With a network fix, updates come from the network provider; otherwise from GPS. Both
			// ask for at most one update per 10 s and 5 m.
			if (currentLocation != null) {
				locM.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 5, locL);
			} else {
				locM.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 5, locL);
			}

			// Falls back to the last saved coordinates; "0" stands for nothing saved and leaves
			// the field at 0.0.
			if (currentLocation == null) 
			{
				// 저장된 정보 가져오기
				SharedPreferences pref = getSharedPreferences("kic_dairi_user",	MODE_PRIVATE);
				String defValue = "0";
				String POIXData = pref.getString("POIX",defValue); 
				String POIYData = pref.getString("POIY",defValue); 
				if (!POIXData.equals("0")) POIX = Double.parseDouble(POIXData);
				if (!POIYData.equals("0")) POIY = Double.parseDouble(POIYData);
			} 
			else 
			{
				// 현재 좌표 저장. (아래서 전송하고 뿌려주기 위해)-경도값
				POIX = currentLocation.getLongitude();
				// 현재 좌표 저장. (아래서 전송하고 뿌려주기 위해)-위도값
				POIY = currentLocation.getLatitude();
			}


		} catch (Exception e) {
			// Any failure, including a missing location permission, resets the position to 0.0,
			// which ShowMe treats as unknown.
			POIX = 0.0;
			POIY = 0.0;
		}
	}

  //여러곳에서 호출한다. 기사찾기와는 다르다.
    private void sendLocation()
    {
		InternetCheck();
		if (!bNetwork)return;
		
		// Runs on ConnectionSend's worker thread because the geocoder may use the network; trim
		// removes the trailing blank lines from showNowHere.
		myPosition = showNowHere(POIY, POIX, false).trim();
		//주소 정보가 없는 경우에는 전송을 하지 않음.
		if (myPosition.equals(""))return;
    	
		ConvertUtil conUtil = new ConvertUtil();
		String tmpPoix = "";
		String tmpPoiy = "";

		if (POIX >0)tmpPoix = (Double.toString(POIX) + "000000").replace(".", "!").substring(0,9);
		if (POIY >0)tmpPoiy = (Double.toString(POIY) + "000000").replace(".", "!").substring(0,8);

		//data 저장하기
		SharedPreferences pref2 = getSharedPreferences("kic_dairi_user", MODE_PRIVATE);
		SharedPreferences.Editor edit = pref2.edit();
		edit.putString("POIX",Double.toString(POIX));
		edit.putString("POIY",Double.toString(POIY));
		edit.putString("Address", myPosition);
		edit.commit();
		
		//전송(Address의 값은 내용을 확인후 ""으로 넣거나 제대로 넣거해야함)
		String sPosition = "cwnum=" + cwnum + ",poix="+tmpPoix +",poiy=" + tmpPoiy+",address="+ myPosition.replace(" ", "!").replace(",", ".");
		String method = "KtcCarPositionUpdate/";
		conUtil.DownloadAPIData(APISERVER + method, sPosition, "1", "Common","");
		
    }
  //주소찾기
    private String showNowHere(double lat, double lng, boolean useTmap) 
 	{
 		StringBuilder addrString = new StringBuilder();
 		try 
 		{
 			Geocoder gc = new Geocoder(getApplicationContext(), Locale.getDefault());
 			List<Address> addrArr = gc.getFromLocation(lat, lng, 1);
 			Address addr = addrArr.get(0);
 			
 			if (addr.getAdminArea() != null) 
 			{
 				addrString.append(addr.getAdminArea());
 				addrString.append(" ");
 			}
 			if (addr.getLocality() != null) 
 			{
 				addrString.append(addr.getLocality());
 				addrString.append(" ");
 			}
 			if (addr.getThoroughfare() != null)
 			{
 				addrString.append(addr.getThoroughfare());
 			}
 			
 			// Two newlines follow a non-empty address so positiontv shows space below it;
 			// sendLocation trims them off.
 			if(!"".equals(addrString.toString()))
 			{
 				addrString.append("\n\n");
 			}

 		} 
 		catch (Exception e) 
 		{
 			addrString.append("");
 		}

 		return addrString.toString();
 	}
    //좌표 전송을 위한 Timer
    private void ConnectionTimer()
    {
        // Runs for 1,300,000 ms, about 21.7 minutes, ticking every GpsInterval; onFinish starts it
        // again, so with the default 60000 the position is sent about once a minute until
        // finishApp cancels it.
        connTimer = new CountDownTimer(1300000, Integer.parseInt(GpsInterval))
        {
            public void onTick(long millisUntilFinished) 
            {
                    try 
                    {
                    	ConnectionSend();
                    } catch (Exception e) {e.printStackTrace();}
            }

            public void onFinish() 
            {
            	ConnectionPool();
            }
        };
    }
    //좌표 전송하기
    private void ConnectionSend()
    {	
    	// The worker thread does the geocoding and sending; the handler then shows myPosition on
    	// the UI thread. When sendLocation returns early the handler still runs and shows the
    	// previous address.
    	new Thread(new Runnable() 
    	{
            public void run() 
            {
                try 
                {
                	sendLocation(); 
                	Message msg = handler.obtainMessage(); 
		        	handler.sendMessage(msg); 
                } catch (Exception e) {e.printStackTrace();}
            }
        }).start();  
    }
    //반복문실행
    private void ConnectionPool()
    {
        connTimer.start();
    }

  //지도 외 정보 지속 업데이트 하는 핸들러
    final Handler handler = new Handler()
    {
        public void handleMessage(android.os.Message msg) 
        {
        	positiontv.setText(myPosition);
        }
    };
    /****************************************/
    /*					GPS리스너							*/
    /****************************************/
	public class MyLocationListener implements LocationListener 
	{
		
		/**
		 * Delivered on the UI thread because requestLocationUpdates was called there; network work
		 * is handed to worker threads.
		 */
		public void onLocationChanged(Location loc) 
		{			
			// 현재 좌표 저장. (아래서 전송하고 뿌려주기 위해)-경도값
			POIX = loc.getLongitude();
			// 현재 좌표 저장. (아래서 전송하고 뿌려주기 위해)-위도값
			POIY = loc.getLatitude();
			
			//data 저장하기
			SharedPreferences pref = getSharedPreferences("kic_dairi_user", MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("POIX",Double.toString(POIX));
			edit.putString("POIY",Double.toString(POIY));
			edit.commit();
			
			// Each new fix is sent at once and the car map refreshed, besides the timers.
			ConnectionSend(); 
			MapReFresh();
		}

		public void onProviderDisabled(String provider){}

		public void onProviderEnabled(String provider){}

		public void onStatusChanged(String provider, int status, Bundle extras){}
		
	}
	//지도표시하기
    public void ShowMe()
    { //지도에 내위치와 주변차량 표시
	    // Adds a new overlay on every call; workThread clears the overlays first so pins do not
	    // pile up.
	    mapOverlays = mapView.getOverlays(); 
	    itemizedOverlay = new MyItemizedOverlay(drawable, mapView);  //내위치 표시
		//내위치에 핀을 표시하는 좌표
	    if (POIX !=0 && POIY !=0)mypoint = new GeoPoint((int)(POIY * 1E6),(int)(POIX * 1E6));
	    else mypoint = new GeoPoint((int)(37.566793*1E6),(int)(126.978157*1E6)); //좌표가 없으면 기본 위치 표시
	     OverlayItem overlayitem = new OverlayItem(mypoint, "내위치", null); 
	     itemizedOverlay.addOverlay(overlayitem); 
	     mapOverlays.add(itemizedOverlay);

	     // Centers and zooms only for the default position; with a real position the first
	     // ShowOrder moves the camera.
	     if(POIX==0 || POIY==0)
	     {
	    	 MapController mapController = mapView.getController(); 
	    	 mapController.animateTo(mypoint);
	         mapController.setZoom(20);
	     }
	     
    }
    public void ShowOrder()
    {   
    	itemizedOverlay2 = new MyItemizedOverlay(drawable2, mapView);  //주변 차량 표시
      
      for (int i = 0; i <  mItems.size(); i++) 
      {
    	  // Coordinate strings of 7 characters or fewer are skipped: "126.97" (6) is dropped,
    	  // "126.9781" (8) is drawn.
    	  if(mItems.get(i).item_poix.length()>7 && mItems.get(i).item_poiy.length()>7)
    	  {
    		  // item_poiy is used as latitude and item_poix as longitude, the same order as in
    		  // ShowMe.
    		  point2 = new GeoPoint((int)(Double.parseDouble(mItems.get(i).item_poiy) * 1E6),(int)(Double.parseDouble(mItems.get(i).item_poix) * 1E6));
    		  OverlayItem overlayitem2 = new OverlayItem(point2,  mItems.get(i).item_name, mItems.get(i).item_hp);
    		  itemizedOverlay2.addOverlay(overlayitem2);
    	  }
      }
    
      mapOverlays.add(itemizedOverlay2); 
      if(bCheck)
      {
    	  bCheck = false;
	      MapController mapController = mapView.getController(); 
	      mapController.animateTo(mypoint);
	      mapController.setZoom(20);
	      toast("정보 수신 완료");
      }
    }
    //지도 업데이트를 위한 타이머
    private void CycleTimer()
    {   	
        // Same repeating pattern as connTimer: ticks every mapInterval over 1,300,000 ms and
        // restarts in onFinish.
        MapTimer = new CountDownTimer(1300000, mapInterval)
              {
                  public void onTick(long millisUntilFinished) 
                  {
                      try 
                      {
                    	  MapReFresh();
                      } catch (Exception e) {e.printStackTrace();}
                  }

                  public void onFinish() 
                  {
                	  MapConnectionPool();
                  }
              };
    }
    //웹서버에서 정보 가져오는 타이머
    public void MapConnectionPool()
    {
    	MapTimer.start();
    }
    //지도 표시 핸들러
    final Handler Maphandler = new Handler()
      	{
  	        // Posted to the same main queue after workThread's runOnUiThread, so the overlays are
  	        // cleared and the user pin redrawn before the cars are added.
  	        public void handleMessage(android.os.Message msg) 
  	        {
  	        	try
  	        	{
	  	        	// An empty list draws no car overlay, leaving only the user's pin.
	  	        	if(mItems.size()>0)
	  				{
	  	        		ShowOrder();
	  				}
  	        	}
  	        	catch(Exception ex){}
  	        }
      	};
    public void MapReFresh()
    {
    	 new Thread(new Runnable() 
    	 {
         public void run() 
         {
             try 
             {
            	 workThread();
            	 Message msg = Maphandler.obtainMessage(); 
 	             Maphandler.sendMessage(msg); 
             } catch (Exception e) {}
         }
     	}).start(); 
    }
    public void workThread()
    {
    	//기사 위치 표시
		String tmpPoix = "";
		String tmpPoiy = "";

		// Runs only with a position and a resolved address. It asks for nearby cars, then on the UI
		// thread replaces the car list, clears all overlays and redraws the user's pin.
		if (POIX !=0 && POIY !=0 && !myPosition.equals(""))
		{

			if (POIX >0)tmpPoix = (Double.toString(POIX) + "000000").replace(".", "!").substring(0,9);
			if (POIY >0)tmpPoiy = (Double.toString(POIY) + "000000").replace(".", "!").substring(0,8);
			final List<TextItem> items = new ArrayList<TextItem>();
			
  			String sendAddress = "";
  			String[] sSplit = myPosition.split(" ");
			if(sSplit.length >=2) //구주소가 맞음.
			{
				sendAddress = sSplit[0]+"!"+sSplit[1];
			}
			else
			{
				sendAddress =myPosition.replace(" ", "!");
			}
  			ConvertUtil conUtil = new ConvertUtil();
			
			try 
			{
				// Same comma-separated format as the other requests.
				String sSendData = "cwnum="+cwnum +",poix="+tmpPoix+",poiy="+tmpPoiy+",distance="+sDistance+",type=대리";
				String method = "GetCarPos/";
				// Each key's value is a comma-joined list, split below into parallel arrays
				// indexed together; every array must be at least as long as the poix array.
				map = conUtil.DownloadAPIData(APISERVER + method, sSendData, "2","ArrayOfTaxiPos", "TaxiPos");

				if(map.containsKey("cwnum"))
				{
					String[] parse_cwnum = map.get("cwnum").toString().split(",");
					String[] parse_hp = map.get("hp").toString().split(",");
					String[] parse_name = map.get("name").toString().split(",");
					String[] parse_poix = map.get("poix").toString().split(",");
					String[] parse_poiy = map.get("poiy").toString().split(",");
					
					for (int i = 0; i < parse_poix.length; i++)
					{
						// Entries at coordinate "0" are not drawn.
						if (!parse_poix[i].equals("0") && !parse_poiy[i].equals("0")) 
							items.add(new TextItem(parse_cwnum[i],parse_hp[i],parse_name[i],parse_poix[i],parse_poiy[i]));
							
						// Pauses 50 ms per entry, so 20 cars add about one second.
						Thread.sleep(50);
					}
				}
				
			} catch (Exception e) {}
			// Runs after a failed request too, with an empty list, which clears the cars from the
			// map.
			runOnUiThread(new Runnable() {
				public void run() {
					mItems = items;
					mapOverlays.clear();
					ShowMe();
				}
			});
		}
    }
    //GPS서비스 확인하기
	private boolean chkGpsService() { 
	    // LOCATION_PROVIDERS_ALLOWED is a comma-separated list of enabled providers; without "gps"
	    // in it, the dialog offers the location settings.
	    String gs = android.provider.Settings.Secure.getString(getContentResolver(), 
	        android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED); 
	   
	    if (gs.indexOf("gps", 0) < 0) { 
	         // GPS OFF 일때 Dialog 표시 
	        LinearLayout linear = (LinearLayout) View.inflate(this, R.layout.popdialog,null);
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle("위치정보 수집 이용 약관");
			ad.setView(linear);
			ad.setPositiveButton("수락", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS); 
					gpsOptionsIntent.addCategory(Intent.CATEGORY_DEFAULT); 
			        startActivity(gpsOptionsIntent); 
				}
			});
			ad.setNegativeButton("닫기", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			ad.show();
	        return false; 
	   } else { 
	        return true;  
	   } 
	} 
    public void CallGCM()
    {
		try 
		{
			//지도 출력하고 시작(조금 있다가 가져오기 위해)
			//10분마다 새로운 정보가 수신되도록 하기위해 
			intent_Service = new Intent(this,NotiService.class);
			// Repeating wakeup alarm: NotiService starts 10 s from now and then every 600,000 ms
			// (10 minutes).
			sender_Service = PendingIntent.getService(this, 0, intent_Service, 0);
            // 10초(10,000 밀리초) 후에 알람을 등록  
            long firstTime = SystemClock.elapsedRealtime() + 10000;  
			if (am == null) 
			{
				am = (AlarmManager) (getSystemService(Context.ALARM_SERVICE));
				am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,firstTime, 10 * 60 * 1000, sender_Service);
				
			}
			String token =  FirebaseInstanceId.getInstance().getToken();
			new Thread(new Runnable() {
				public void run() {
					try {
						ConvertUtil conUtil = new ConvertUtil();
						// Both values are encrypted and their newlines removed before being posted
						// as form fields.
						FormBody formbody = new FormBody.Builder()
										.add("cwnum",aes.Encrypt(cwnum).replace("\n", ""))
										.add("fcmid", aes.Encrypt(token).replace("\n", "")).build();
						
						Response response = Common.CallApi(MainActivity.this,  APISERVER + "SaveFCMID", formbody);
						// A null response and a reply without rtnValue are both only logged as
						// failure.
						if (response != null) {					
							InputStream data = response.body().byteStream();
							HashMap<String, String> map = conUtil.ParsingData(data, "1", "Common", "");						
							if (map.containsKey("rtnValue"))Log.d("FCMIntentService", "서버 등록 결과:" + map.get("rtnValue"));
							else Log.d("FCMIntentService", "서버 등록 결과:" + "실패");

						} else Log.d("FCMIntentService", "서버 등록 결과:" + "실패");
					} catch (Exception e) {Log.d("FCMIntentService", "서버 등록 결과:" + e);}
				}
			}).start();		

		
		    // drawable and mapView must be set before ShowMe, and CycleTimer must create MapTimer
		    // before it is started.
		    mapView = findViewById(R.id.mapview); 
		    mapView.setBuiltInZoomControls(true); // 줌 컨트롤러 내장. false 로주면 안보임  
		    drawable = this.getResources().getDrawable(R.drawable.brm_main_taxi_icon1); //위치표시하는 아이콘 
		    drawable2 = this.getResources().getDrawable(R.drawable.brm_main_taxi_icon3); //위치표시하는 아이콘 
		    ShowMe();
		    CycleTimer();
		    MapTimer.start();
		    
		    
		} 
		catch (Exception e) 
		{
			Log.i("CallGCM", e.getMessage());
		}
    }
	private void GetVersion() 
	{
		try 
		{ 
			// Installed version, compared only with the server's versionName.
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			versionCode = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
			ConvertUtil conUtil =new ConvertUtil();
			String method = "KtcApplicationVersion/";
			String sVersion = "code=new_dairi_user";//종류
			
			// An empty serverVersionName after this call means the server sent no versionName.
			HashMap<String, String> map = conUtil.DownloadAPIData(APISERVER + method, sVersion, "1","ApplicationVersion", "");
			
			if (map.containsKey("versionName"))serverVersionName = map.get("versionName");
			
		}catch(PackageManager.NameNotFoundException e){}
	}
    final Handler version_handler = new Handler()
	{
        public void handleMessage(android.os.Message msg) 
        {
        	toast("버전 : "+versionName);
        	
        	// Any mismatch shows the update dialog; an empty server version (the request failed)
        	// shows none. Versions are compared only for equality, not order.
        	if (!serverVersionName.equals("") && !serverVersionName.equals(versionName))
        	{
        		AlertDialog.Builder ad = new AlertDialog.Builder(MainActivity.this);
        		ad.setTitle("최신 버전이 아닙니다.");    
        		ad.setMessage("업데이트가 필요합니다.\n확인을 누르시면 마켓으로 이동합니다.\n이동 후 '업데이트' 를 눌러주세요.");
    			ad.setPositiveButton("업데이트", new DialogInterface.OnClickListener() 
    			{
    				public void onClick(DialogInterface dialog, int which) 
    				{
    					//종료
                		finishApp();
                		
    					Uri uri = Uri.parse("market://details?id=ktc.dairi.user");
    					Intent it = new Intent(Intent.ACTION_VIEW, uri);
    					startActivity(it);
    				}
    			});                  
    			ad.show();  
        	}
        }
    };
	private void InternetCheck()
	{
	 	ConnectivityManager manager =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	 	
	     NetworkInfo mMobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); // mobile - 사용가능 확인
	     // Connected counts for either mobile or Wi-Fi.
	     boolean isMobileConnect = mMobile != null && mMobile.isConnected();
	     
	     NetworkInfo mWifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI); // wifi - 사용가능 확인
	     boolean isWifiConnect = mWifi.isConnected();
	     
	     if (!isMobileConnect && !isWifiConnect)bNetwork = false;
	     else  bNetwork = true;
	}
	public void MessageBox(String title, String msg)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(title);
		dialog.setMessage(msg);         
		dialog.setIcon(R.drawable.irio_icon_chauffeur_128);   
		dialog.setPositiveButton("닫기", null);                  
		dialog.show();      
	}
	public void toast(String body)
	{
		// Replaces null so the toast still shows something.
		if(body == null) body = "NULL";
		Toast.makeText(MainActivity.this,body, Toast.LENGTH_LONG).show();
	}
	
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) 
	  {
	     switch( keyCode )
	     {
	         // Back asks for confirmation; returning true keeps the system from closing the
	         // activity at once. Other keys go to the default handling.
	         case KeyEvent.KEYCODE_BACK: /* 취소 버튼을 눌렀을 때 반응 */
	        	 try
	        	 {
					 AlertDialog.Builder dialog = new  AlertDialog.Builder(this);
		             dialog.setTitle("종료");
		             dialog.setIcon(R.drawable.irio_icon_chauffeur_128);
		             dialog.setMessage("종료 하시겠습니까?");
		             dialog.setPositiveButton("예", new DialogInterface.OnClickListener() 
		             {
						public void onClick(DialogInterface dialog, int which) 
						{
							finishApp();
						}
					});
		             dialog.setNegativeButton("아니오", new DialogInterface.OnClickListener() 
		             {
						public void onClick(DialogInterface dialog, int which) 
						{
							
						}
					});
		             dialog.show();
	             }
	        	 catch(Exception ex)
	        	 {
	        		 
	        	 }
	             return true;
	     }

	     return super.onKeyDown(keyCode, event);
	  }
    /**
     * Cancels connTimer, the location updates and MapTimer before finishing; any failure in
     * between is swallowed.
     */
    public void finishApp()
    {
		try 
		{
			toast("종료합니다");
			connTimer.cancel();
			locM.removeUpdates(locL);
			if (MapTimer != null) MapTimer.cancel();
			setResult(RESULT_OK,startintent);
			finish();
		} 
		catch (Exception e) 
		{	
			
		}
    }
    //이전버전 존재할 경우 삭제하기 
    private void DeleteBeforeVersion()
    {
		// The package query runs on a worker thread and the dialog is shown on the UI thread.
		new Thread(new Runnable() {
			public void run() {

				if (IsBeforePackage()) {
					runOnUiThread(new Runnable() {
						public void run() {

							AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
							// Cannot be dismissed by back or by an outside touch; the only button
							// opens the system uninstall screen for the package named there.
							builder.setCancelable(false);
							builder.setTitle("이전 버전 삭제");
							builder.setMessage("이전 버전 앱이 확인 되었습니다.\n삭제해주시기 바랍니다.");
							builder.setPositiveButton("확인",				
							new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog,int which) 
								{
									Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package","kic.dairi.user",null));
									startActivity(intent);
								}
							});
							builder.show();
						}
					});
				}
			}
		}).start();

	}
	/**
	 * True when any launcher activity belongs to the package named in beforePackage.
	 */
	private boolean IsBeforePackage() 
	{
	    final PackageManager pm = getPackageManager();
	    final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
	    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	    final List<ResolveInfo> packageList=  pm.queryIntentActivities(mainIntent, 0);
	 
	    Collections.sort(packageList, 
	    new ResolveInfo.DisplayNameComparator(pm));
	          
	    String beforePackage = "kic.dairi.user";
	    
	    for(int i=0;i<packageList.size();i++)
	    {
	        if(packageList.get(i).activityInfo.packageName.equals(beforePackage))return true;        	
	    }
	   return false;
	    
	}
    @Override
	protected boolean isRouteDisplayed() {
		// No route is drawn on this map.
		return false;
	}
    
    
    /****************************************/
    /*					Main Menu							*/
    /****************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Returns true without adding any items.
	    return true;
	}
	
		/**
		 * Raw map holding the last GetCarPos result, written by workThread on a worker thread.
		 */
		HashMap map;
		/**
		 * Search radius text from preferences, default "10000", sent as distance in the car search
		 * and the upload info.
		 */
		public String sDistance;
		/**
		 * One nearby car as received, all as strings; ShowOrder parses item_poix as longitude and
		 * item_poiy as latitude.
		 */
		public class TextItem{
			String item_cwnum;
			String item_hp;
			String item_name;
			String item_poix;
			String item_poiy;

			public TextItem(String cwnum,String hp,String name,String poix,String poiy) {
				item_cwnum = cwnum;
				item_hp = hp;
				item_name = name;
				item_poix = poix;
				item_poiy = poiy;
			}
		}
}
