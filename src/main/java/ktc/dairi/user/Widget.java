/*
 * Runs a home-screen widget that records a voice message from the microphone and uploads it to a
 * server. onUpdate wires the widget buttons to broadcasts, and onReceive sends the record button
 * to RecordStart and the send button to RecordStop. RecordStart records to a fixed MP4 file on
 * external storage and starts RecordTimer, which stops the recording by itself after about 30
 * seconds. RecordStop POSTs the file, reads an index from the XML reply, then reports that index
 * together with cwnum and the location to a second endpoint. These steps share the isRecording
 * flag in the "kic_dairi_user" preferences and the static recorder, because the platform may
 * create a new receiver object for each broadcast.
 */
package ktc.dairi.user;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Because this extends AppWidgetProvider, the super.onReceive call routes the standard widget
 * broadcasts, such as updates, to onUpdate before the custom actions are checked.
 */
public class Widget extends AppWidgetProvider
{
	/**
	 * Read from preferences on each button broadcast; endpoint names are appended to it with no
	 * separator, so any trailing slash must come from the stored value.
	 */
	private String APISERVER								= "";
	private String Address									= "";			// 현재위치명
	/**
	 * A stored value of "0", which is also the default when unset, means no position fix yet.
	 */
	private String POIX;													// GPS정보
	private String POIY;													// GPS정보
    private String cwnum                                    = "";
    /**
     * The first two space-separated words of Address joined by "!". It is static because only the
     * record path sets it, while RecordStop may run in a later receiver instance.
     */
    private static String sendAddress                       = "";
	/**
	 * Written by CallSend and read by call_handler to choose the result toast.
	 */
	private String rtnValue;												// 콜값 전송시 결과값
	/**
	 * Written only by InternetCheck; callers read it right after calling it.
	 */
	private boolean bNetwork								= false;
	private ComponentName recordWidget						= null;
	private RemoteViews remoteViews							= null;
	private AppWidgetManager WidgetManager					= null;
	public static final String ACTION_MAIN					= "com.android.widget.message.action.MAIN";
	public static final String ACTION_CALL					= "com.android.widget.message.action.CALL";
	/**
	 * The two voice-call actions are the broadcasts that the widget buttons send back into
	 * onReceive.
	 */
	public static final String ACTION_VOICECALL_RECORD		= "com.android.widget.message.action.DAIRI_VOICECALLRECORD";
	public static final String ACTION_VOICECALL_SEND		= "com.android.widget.message.action.DAIRI_VOICECALLSEND";
	/**
	 * Holds the first Context handed to onReceive; every helper and toast uses it.
	 */
	public Context cont 									= null;
	public String FileName 									= "";
	/**
	 * Static so that a later broadcast, handled by a different receiver instance, can still stop
	 * and release the recorder.
	 */
	public static MediaRecorder recorder;
	public boolean isRecording 								= false;
	/**
	 * Seconds counted by RecordTimer since recording started.
	 */
	int val													= 0;
	boolean RecordTimeOut 									= false;
	Handler handlerRecord;
	
	/**
	 * Builds one RemoteViews and pushes it through the provider's ComponentName, so every placed
	 * widget gets the same buttons whatever appWidgetIds holds.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		recordWidget		= new ComponentName(context, Widget.class);
		remoteViews 		= new RemoteViews(context.getPackageName(), R.layout.widget);
		Intent intentMain	= new Intent(context, SelectUserType.class);
		
		// The main button opens the SelectUserType activity directly instead of sending a
		// broadcast.
		PendingIntent pendingIntentMain			= PendingIntent.getActivity(context, 0, intentMain, 0);
		remoteViews.setOnClickPendingIntent(R.id.widget_mainbtn, pendingIntentMain);
		
		Intent intentVoiceCallRecord 			= new Intent(ACTION_VOICECALL_RECORD);
		// The record and send intents have different actions, so their two PendingIntents stay
		// separate even though both use request code 0.
		PendingIntent pendingIntentVoiceRecord 	= PendingIntent.getBroadcast(context, 0, intentVoiceCallRecord, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.widget_voicecallrecordbtn, pendingIntentVoiceRecord);
		
		Intent intentVoiceCallSend 				= new Intent(ACTION_VOICECALL_SEND);
		PendingIntent pendingIntentVoiceSend 	= PendingIntent.getBroadcast(context, 0, intentVoiceCallSend, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.widget_voicecallsendbtn, pendingIntentVoiceSend);
		
		WidgetManager = appWidgetManager;
		WidgetManager.updateAppWidget(recordWidget, remoteViews);
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		super.onReceive(context, intent);
		
		// Only the first context is kept; later broadcasts reuse it.
		if(cont == null)
		{
			cont = context;
		}
		
		String action = intent.getAction();
		
		if(action.equals(ACTION_VOICECALL_RECORD))
		{
			// Both buttons do nothing but show a toast unless the stored TYPE is exactly "USER".
			SharedPreferences pref  = cont.getSharedPreferences("kic_dairi", Context.MODE_PRIVATE);		
			APISERVER        		= pref.getString("APISERVER", "");
			String Type				= pref.getString("TYPE", "");			// 사용자유형
			
			if(!Type.equals("USER"))
			{
				toast("사용자용으로 로그인후 사용해주세요.");
				return ;
			}
			
			// Position, address and cwnum come from a second preferences file that is written
			// elsewhere.
			pref        			= cont.getSharedPreferences("kic_dairi_user", Context.MODE_PRIVATE);	
			POIX         			= pref.getString("POIX", "0");
			POIY         			= pref.getString("POIY", "0");				
			Address					= pref.getString("Address", "");
			cwnum                   = pref.getString("cwnum", "");
			
			// With no fix, the toast depends on whether the GPS provider is enabled: one asks the
			// user to turn on GPS, the other asks them to wait.
			if(POIX.equals("0") || POIY.equals("0") || Address.equals(""))
			{
				if(!chkGpsService())
				{
					toast("GPS를 사용으로 변경한후 사용해주세요.");
				}
				else
				{
					toast("위치정보를 확인 중 입니다.\n잠시후 사용해주세요.");
				}
			}
			else
			{
			    if(cwnum.equals(""))
	            {
                    toast("사용자정보가 없습니다.\n앱을 실행하여 로그인후 사용해주세요.");
                }   
			    else
			    {
			        // For example, Address "A B C" gives sendAddress "A!B"; an address with a
			        // single word is rejected.
			        String[]  sSplit = Address.split(" ");
                    
                    if(sSplit.length >= 2)
                    {
                        sendAddress = sSplit[0] + "!" + sSplit[1];
                        RecordStart();
                    }
                    else
                    {
                        toast("자세한 주소정보를  얻지 못했습니다.\n잠시후 사용해주세요.");
                    }
                }
			}
		}
		else if(action.equals(ACTION_VOICECALL_SEND))
		{
		    SharedPreferences pref  = cont.getSharedPreferences("kic_dairi", Context.MODE_PRIVATE);       
            APISERVER               = pref.getString("APISERVER", "");
            String Type             = pref.getString("TYPE", "");           
            
            if(!Type.equals("USER"))
            {
                toast("사용자용으로 로그인후 사용해주세요.");
                return ;
            }
            
            pref                    = cont.getSharedPreferences("kic_dairi_user", Context.MODE_PRIVATE);   
            POIX                    = pref.getString("POIX", "0");
            POIY                    = pref.getString("POIY", "0");             
            Address                 = pref.getString("Address", "");
            cwnum                   = pref.getString("cwnum", "");
            // The preference value decides, not the field, since this instance may not be the one
            // that started recording.
            isRecording             = pref.getBoolean("isRecording", false);
            
            if(isRecording)
            {
                try
                {
                    // RecordStop does network I/O, so it runs on a worker thread. The "sent" toast
                    // appears at once, whatever the upload's outcome.
                    Thread thread = new Thread(new Runnable()
                    { 
                        public void run()
                        { 
                            RecordStop();
                        }
                    });
                        
                    thread.start();
                }
                catch(Exception e)
                {
                    Log.e("Upload", e.getMessage());
                }
                
                toast("전송하였습니다."); 
            }
            else
            {
                toast("녹음중이 아닙니다.\n녹음후 사용해주세요.");    
            }
		}
	}
	
	// 녹음 시작
	private void RecordStart()
    {		
		// No recording starts without a Wi-Fi or mobile connection.
		InternetCheck();
		
		if(!bNetwork)
		{
			toast("인터넷 연결을 확인하세요.");				
		}
		else
		{			
		    SharedPreferences pref	= cont.getSharedPreferences("kic_dairi_user", Context.MODE_PRIVATE);	
    		// The stored flag blocks a second recording; if one is already running, only the
    		// "recording" toast at the end is shown.
    		isRecording  			= pref.getBoolean("isRecording", false);
    		
    		if(isRecording == false)   
    		{
    			isRecording = true;
                SharedPreferences.Editor ed = pref.edit();
                ed.putBoolean("isRecording", isRecording);
                // commit writes synchronously, so a send broadcast that follows right after sees
                // the flag.
                ed.commit();        
    			
                Vibrator vibrator = (Vibrator)cont.getSystemService(Context.VIBRATOR_SERVICE);
        		vibrator.vibrate(300);
        		
        		try
        		{
        		    MediaPlayer BeepPlayer = MediaPlayer.create(cont, R.raw.biff);
        		    BeepPlayer.setVolume(1.0f, 1.0f);
        		    BeepPlayer.start(); 
        		}
        		catch(Exception e)
        		{}
        		
        		// 폴더 생성
        		File mediaStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "kic_dairi_user");
        		
        		if(!mediaStorageDir.exists())
        	    {
        			mediaStorageDir.mkdirs();
        	    }
        		
        		// Stops and releases any recorder left over in this process before a new one is
        		// made.
        		if(recorder != null)
        		{
        			recorder.stop();
        			recorder.release();
        			recorder = null;
        		}
        	    
        		// MediaRecorder needs this order (source, format, encoder, output file, prepare,
        		// start); calling it out of order raises IllegalStateException.
        		recorder = new MediaRecorder();
        		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

            	recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            	
            	recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            	// The same file name is used every time, so each recording overwrites the last
            	// one.
            	recorder.setOutputFile(mediaStorageDir.getAbsolutePath() + "/" + "TRSSendMessage.mp4");
            				
            	try
        		{
            		recorder.prepare();
            		recorder.start();   
            		
            		// The timer starts only if prepare and start succeeded.
            		RecordTimer();
        		}
        		catch (IllegalStateException e) 
        		{   
    				Toast.makeText(cont.getApplicationContext(), "error : " + e.getMessage(), Toast.LENGTH_LONG).show();
        			e.printStackTrace();
    			} 
        		catch (IOException e) 
        		{
        			e.printStackTrace();
        		}
    		}
            
            // Shown whether a new recording began, one was already running, or prepare failed.
            toast("녹음중입니다.");
		}
	}
	
	// 녹음 시간 카운트
	private void RecordTimer()
	{
	    // The Handler binds to the calling thread's Looper, which here is the broadcast's main
	    // thread.
	    val = 0;
	    handlerRecord = new Handler()
		{
			public void handleMessage(Message msg)
			{
			    try
                {
                    SharedPreferences pref      = cont.getSharedPreferences("kic_dairi_user", Context.MODE_PRIVATE);   
                    // Reads the flag again on each tick; once the send button has cleared it, the
                    // loop ends without scheduling another tick.
                    isRecording					= pref.getBoolean("isRecording", false);
                    
                    if(isRecording)
                    {
                        // The first tick runs at once and sets val to 1. Each later tick is one
                        // second apart, so val reaches 31 at about 30 seconds and the recording is
                        // stopped and sent.
                        val ++;
                        
                        if(val <= 30)
                        {
                            handlerRecord.sendEmptyMessageDelayed(0, 1000);
                        }
                        else
                        {
                            RecordTimeOut = true;
                            Thread thread = new Thread(new Runnable()
                            { 
                                public void run()
                                { 
                                    RecordStop();
                                }
                            });
                                
                            thread.start();
                            
                            toast("시간 초과로 자동 전송 되었습니다.");
                        }
                    }
                }
                catch(Exception e)
                {
                    // Any exception in a tick shows a failure toast and ends the loop.
                    toast("음성호출 전송 실패");
                }
			}
		};
		
		handlerRecord.sendEmptyMessage(0);
	}
	
	// 녹음 중지
	private void RecordStop()
	{
	    // With no connection, the recording keeps running and the flag stays true.
	    InternetCheck();
        
        if(!bNetwork)
        {
            toast("인터넷 연결을 확인하세요.");             
        }
        else
        {
            SharedPreferences pref  = cont.getSharedPreferences("kic_dairi_user", Context.MODE_PRIVATE);   
            isRecording             = pref.getBoolean("isRecording", false);
            
            if(isRecording)
    		{
    			// The flag is cleared before the upload, so a timeout and a button press arriving
    			// close together do not both upload.
    			isRecording = false;
                SharedPreferences.Editor ed = pref.edit();
                ed.putBoolean("isRecording", isRecording);
                ed.commit();
    			
    			Vibrator vibrator = (Vibrator)cont.getSystemService(Context.VIBRATOR_SERVICE);
        		vibrator.vibrate(300);
        		
        		try
                {
                    MediaPlayer BeepPlayer = MediaPlayer.create(cont, R.raw.biff);
                    BeepPlayer.setVolume(1.0f, 1.0f);
                    BeepPlayer.start(); 
                }
                catch(Exception e)
                {}
    			
    			// The flag stays cleared even when this process holds no recorder.
    			if(recorder == null)
    			{
    			    return;
    			}
    			
    			recorder.stop();
    			recorder.release();
    			recorder = null;
    			
    			ConvertUtil tUtil   		= new ConvertUtil();
    			
    			File mediaStorageDir 		= new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "kic_dairi_user");
            	String FilePath 			= mediaStorageDir.getPath() + "/" + "TRSSendMessage.mp4";
            	String UpLoadServer 		= APISERVER + "UploadFile_Ver3";
            	String idx 					= null;
            	
            	try
            	{
            		File sourceFile           	= new File(FilePath);
            		FileInputStream fileInputStream 	= new FileInputStream(sourceFile);
        	        
        	        URL url        	= new URL(UpLoadServer);
        	        HttpURLConnection conn	= (HttpURLConnection) url.openConnection();
        	        conn.setDoInput(true);
        	        conn.setDoOutput(true);
        	        conn.setUseCaches(false);
        	        conn.setRequestMethod("POST");
        	        conn.setRequestProperty("Connection", "Keep-Alive");
        	        conn.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + "*****");

        	        DataOutputStream dos	= new DataOutputStream(conn.getOutputStream());

        	        // available() sets the chunk size, capped at 1 MB; for example, a 2.5 MB file
        	        // is read as 1 MB, 1 MB and 0.5 MB. The loop ends once read returns 0 or -1.
        	        int bytesAvailable  = fileInputStream.available();
					int maxBufferSize   = 1024 * 1024 ;		// 1MB
					int bufferSize      = Math.min(bytesAvailable, maxBufferSize);
					byte[] buffer       = new byte[bufferSize];

					// Read file
					int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
					
					while (bytesRead > 0) 
					{
						dos.write(buffer, 0, bufferSize);

						bytesAvailable = fileInputStream.available();
						bufferSize = Math.min(bytesAvailable, maxBufferSize);

						bytesRead = fileInputStream.read(buffer, 0, bufferSize);
					}
					
					// getResponseCode sends the request and blocks until the server answers.
					int iCode = conn.getResponseCode();
					
					if(iCode == HttpURLConnection.HTTP_OK)
    				{
    					InputStream is 		= conn.getInputStream();
    					
    					if(is != null)
    					{
    						// idx is the text of the first rtnValue element in the reply; it stays
    						// null on any non-200 status.
    						idx = ParsingData(is);
    					}
    				}
					
					fileInputStream.close();
					dos.flush();
					dos.close();

					// The recording is deleted after the attempt, whether or not the server
					// accepted it.
					if(sourceFile.exists())
					{
						 sourceFile.delete();
					}
					
					if(idx != null)
					{
						// Dots become "!" and the coordinates are cut to 9 and 8 characters; for
						// example, POIX "127.027612" gives "127!02761" and POIY "37.497952" gives
						// "37!49795".
						String param = "cwnum=" + cwnum + ""
							+ ",idx=" + idx + ""
							+ ",poix=" + POIX.replace(".", "!").substring(0, 9) + ""
							+ ",poiy=" + POIY.replace(".", "!").substring(0, 8) + ""
							+ ",address=" + sendAddress + ""
							+ ",type=대리";
						
						// Reports the upload index with the caller's number, position and address,
						// so the server can link them.
						tUtil.DownloadAPIData(APISERVER + "UploadFileInfo_Group_Ver3_1/", param, "1", "Common", "");
					}
            	}
            	catch(Exception e)
            	{
            		// Upload errors are only logged; the user has already seen the "sent" toast.
            		Log.i("RecordStop", e.toString());
            	}
    		}
        }
	}
	
	// 파싱한다.
    public String ParsingData(InputStream StreamAPI)
	{
    	// Returns the text of the first element named rtnValue, or null if there is none or
    	// parsing fails.
    	String rStr						= null;
    	
		try 
		{
			XmlPullParserFactory pFactory 	= XmlPullParserFactory.newInstance();
			XmlPullParser parser 			= pFactory.newPullParser();

			parser.setInput(new InputStreamReader(StreamAPI));
			
			// Starting with next() moves past START_DOCUMENT; getName is null for text events, so
			// only tags are compared.
			int eventType							= parser.next();

			while (eventType != XmlPullParser.END_DOCUMENT)
			{	
				String tName = parser.getName();

				if (tName != null && tName.equals("rtnValue"))
				{
					rStr = parser.nextText();
					break;
				}
				
				eventType = parser.next();
			}
		}			
		catch (Exception e)
		{
			e.printStackTrace();
			rStr = null;
		}
		
		return rStr;
	}
	
    // 콜 전송
	private void CallTaxi()
    {
    	// CallSend blocks on the network, so it runs on a worker thread; the message then goes to
    	// call_handler so the result toast is shown on that handler's thread.
    	Thread thread = new Thread(new Runnable() 
    	{
    		@Override
    		public void run() 
    		{
    			try
    			{
    				CallSend();	
			         
    				Message message = call_handler.obtainMessage();
    				call_handler.sendMessage(message);
    			}
    			catch(Exception e)
    			{
    				e.printStackTrace();
    			}
    		}
		});
    	
    	thread.start();
    }
    
	// 실제 콜 전송
    @SuppressWarnings("unchecked")
  	public void CallSend()
    {
    	// With no connection it returns at once and leaves rtnValue unchanged; call_handler then
    	// shows the connection toast, since bNetwork is false.
    	InternetCheck();
  		
    	if(!bNetwork)
    	{
  			return;
    	}
  		
    	ConvertUtil tUtil			= new ConvertUtil();
    	
    	// 콜서버 전송
		String param = "cwnum=" + cwnum + ""
			+ ",poix=" + POIX.replace(".", "!").substring(0, 9) + ""
			+ ",poiy=" + POIY.replace(".", "!").substring(0, 8) + ""
			+ ",address=" + sendAddress +"";

		Map<String, String> hMap = tUtil.DownloadAPIData(APISERVER + "TaxiCall/", param, "1", "Common", "");
    	
		// rtnValue changes only when the reply has that key; otherwise the previous value stays.
		if (hMap.containsKey("rtnValue")) 
		{
			rtnValue = hMap.get("rtnValue");
		} 
    }
      	 
  	// 콜 전송시 Handler
  	final Handler call_handler = new Handler() 
  	{
  		public void handleMessage(Message msg) 
  		{ 
  			if(!bNetwork)
  	        {
  				toast("인터넷 연결을 확인하세요.");				
  	        }
  	        else 
  	        {  	        	
  	        	// "1" means the call was placed, "-1" member check failed, "-2" no taxi near the
  	        	// current position, "0" the call failed; any other value shows nothing.
  	        	if(rtnValue.equals("1"))
  	        	{
  	        		toast("호출하였습니다.");
  	        	}
  	        	else if(rtnValue.equals("-1"))
  	        	{
  	        		toast("회원정보 확인에 실패하였습니다.");
  	        	}
  	        	else if(rtnValue.equals("-2"))
  	        	{
  	        		toast("현재위치에서 호출가능한\n택시가 없습니다.");
  	        	}
  	        	else if(rtnValue.equals("0"))
  	        	{
  	        		toast("호출실패 하였습니다.");
  	        	}
  	        }
  		} 
  	};

 	// 인터넷 체크
 	private void InternetCheck()
 	{
 		// bNetwork is true when either Wi-Fi or mobile data is connected; being merely available
 		// does not count.
 		ConnectivityManager connectivityManager 	= (ConnectivityManager) cont.getSystemService(Context.CONNECTIVITY_SERVICE);

 		NetworkInfo wifiInfo	= connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
 		wifiInfo.isAvailable();
  		boolean bWifi		= wifiInfo.isConnected();

 		NetworkInfo mobileInfo	= connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
 		mobileInfo.isAvailable();
  		boolean bMobileCon  = mobileInfo.isConnected();
  		
  		if(!bWifi && !bMobileCon)           
  		{
  			bNetwork = false;
  		}
  		else
  		{
  			bNetwork = true;
  		}
 	}
 	
    // GPS가 켜져있는지 채크해서 리턴함
	private boolean chkGpsService() 
    {
  		// LOCATION_PROVIDERS_ALLOWED lists the enabled providers separated by commas, so GPS
  		// counts as on when the text "gps" appears anywhere in it.
  		String gs = Settings.Secure.getString(cont.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
  		if (gs.indexOf("gps", 0) < 0) 
  		{
  			return false;		// gps가 켜져있지 않음
  		}	  
  		
  		return true;			// gps가 켜져있음
    }
  	
  	// 메세지 띄우기(toast)
    public void toast(String text)
    {
    	// A null message is shown as the literal "NULL"; cont must already be set by onReceive.
    	if(text == null)
      		text = "NULL";
  		
  		Toast.makeText(cont, text, Toast.LENGTH_LONG).show();
    }
}
