/*
 * Runs the driver's main screen. On start it opens an intro screen and waits for its result. It
 * then either opens a join screen or registers the push token, schedules a repeating alarm and
 * checks the app version against the server. Location comes from a listener and a repeating
 * countdown timer. These hand work to background threads that reverse-geocode the coordinates and
 * post them to the API server. A voice clip can be recorded, stops itself after about 30 seconds
 * and is uploaded. Fields such as POIX, POIY, cwnum, APISERVER and rtnValue are shared between the
 * main thread and these workers, and Handlers bring results back to the main thread for toasts and
 * labels.
 */
package ktc.dairi.user;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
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
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cargoman.aes128.Aes128CargomanImpl;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DriverMainActivity extends Activity {
    /**
     * Account values, filled from the intro or join result or from Login. Settings and history
     * screens receive them as extras.
     */
    String phoneNumber = "";
    String cwnum = "";
    String addr1 = "";
    String addr2 = "";
    String sms   = "";
    Intent startintent;
    /**
     * Written by CallSend on a worker thread and read by call_handler afterwards. If a response
     * lacks rtnValue, the previous value is kept.
     */
    String rtnValue = "";
    public String versionName = "";
    public String versionCode = "";
    public String serverVersionName = "";
    /**
     * Base URL that every API path is appended to. It is loaded from the "kic_dairi" preferences
     * only when the intro screen returns, so calls made before that see null.
     */
    String APISERVER;
    /**
     * Set only by InternetCheck, and read right after each check by the senders and call_handler.
     */
    boolean bNetwork = false;
    /**
     * Prevents a second settings screen while one is open. It is cleared when a request-code-1
     * result arrives.
     */
    boolean bSetting = false;
    /**
     * Tick interval of connTimer in milliseconds. The default 300000 is five minutes. It is parsed
     * with Integer.parseInt, so a non-numeric saved value throws in ConnectionTimer.
     */
    private String GpsInterval = "300000";
    private int nGpsInterval = 20000;
    private LocationManager locM; 
    private LocationListener locL;
    private Location currentLocation;
    private String bestProvider;
    private Criteria cri;
    private CountDownTimer connTimer;
    String myPosition = "";
    public static Context mContext;
	private PendingIntent sender_Service;
	private Intent intent_Service;
	Aes128CargomanImpl aes;
	/**
	 * Stays null until CallGCM first schedules the alarm. The null check there keeps the alarm
	 * from being scheduled twice by the same activity instance.
	 */
	private AlarmManager am = null;
	public static String PROJECT_ID = "YOUR_PROJECT_ID";
    PowerManager mPm;
    PowerManager.WakeLock mWakeLock;
    /**
     * POIX holds longitude and POIY holds latitude. A value of 0.0 means no position is known, and
     * the senders then leave that field out.
     */
    public double POIX = 0.0;
    public double POIY = 0.0;
    /**
     * Runs on the main thread after CallSend returns. The network flag is checked first, so an
     * offline attempt shows only the connection message. A rtnValue other than 1, -1, -2 or 0
     * shows nothing.
     */
    final Handler call_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(!bNetwork)
            {
                toast("인터넷 연결을 확인하세요.");
                return;
            }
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
                toast("현재위치에서 호출가능한\n대리가 없습니다.");
            }
            else if(rtnValue.equals("0"))
            {
                toast("호출실패 하였습니다.");
            }
        }
    };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.driver_main);
        startintent = getIntent();
        // The screen is kept on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try
        {
        	// If construction fails only a toast is shown and aes stays null, so later Encrypt
        	// calls in CallGCM throw inside that worker and are only logged.
        	aes = new Aes128CargomanImpl();
        }
        catch(Exception ex)
        {
            toast(ex.toString());
        }
        // Controls are bound before InitProc starts the timer, because every send ends by writing
        // to positiontv through handler.
        InitControls();
        InitProc();

        try {
            // The intro result arrives in onActivityResult with request code 0, which drives the
            // rest of start-up.
            new Thread(new Runnable() {
                public void run() {
                    Intent i2 = new Intent(DriverMainActivity.this, DriverIntro.class);
                    i2.putExtra("APISERVER", APISERVER);
                    startActivityForResult(i2, 0);
                }
            }).start();
        }
        catch(Exception ex)
        {
            toast(ex.toString());
        }
	}
    public void InitControls()
    {
        findViewById(R.id.btn01).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A repeat tap is ignored until onActivityResult clears bSetting.
                if(bSetting)
                    return;
                bSetting = true;
           		Intent i = new Intent(DriverMainActivity.this,DriverSetting.class);
           		i.putExtra("APISERVER", APISERVER);
           		i.putExtra("cwnum", cwnum);
           		i.putExtra("phoneNumber", phoneNumber);
           		i.putExtra("add1", addr1);
           		i.putExtra("add2", addr2);
           		i.putExtra("sms", sms);
            	// Request code 1 is shared with the history screen, so closing either one with
            	// RESULT_OK clears bSetting.
            	startActivityForResult(i,1);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });
        findViewById(R.id.btn02).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
           		Intent i = new Intent(DriverMainActivity.this,DriverTRS_History.class);
           		i.putExtra("APISERVER", APISERVER);
           		i.putExtra("cwnum", cwnum);
            	startActivityForResult(i,1);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });
        findViewById(R.id.btnAD).setOnClickListener(new View.OnClickListener() {   // 앱 설치
            @Override
            public void onClick(View v) {
                // Opens the store listing of another package through the market URI scheme.
                Uri uri = Uri.parse("market://details?id=ktc.KTC_Driver");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        });
        positiontv = findViewById(R.id.positiontv);
    }
    public void InitProc()
    {
    	// Read before ConnectionTimer runs, because that method parses this value as the tick
    	// interval.
    	GpsInterval         = getSharedPreferences("kic_dairi_driver", MODE_PRIVATE).getString("GpsInterval","300000");
        MapDataLoad();
        ConnectionTimer();
        // The first tick fires right away, so a location send starts as soon as the activity is
        // created.
        connTimer.start();
    }
    /**
     * Blocks on a network call, so it must run off the main thread. Only cwnum, NickName, Push and
     * APISERVER are saved to preferences. The address and phone values live only in fields.
     */
    private void Login()
    {
        InternetCheck();
        ConvertUtil cvt = new ConvertUtil();
        // Parameters are comma-separated key=value pairs.
        String Params = "hp=" + phoneNumber + ",type=대리,level2=기사";
        HashMap<String, String> RESULT = cvt.DownloadAPIData(APISERVER + "Login2/", Params, "1","OwnerInfo","");

        SharedPreferences.Editor sed = getSharedPreferences("kic_dairi_driver", MODE_PRIVATE).edit();
        // Each key is applied only if the server returned it, so missing keys leave the earlier
        // values in place.
        if(RESULT.containsKey("cwnum"))
        {
            sed.putString("cwnum", RESULT.get("cwnum"));
            cwnum = RESULT.get("cwnum");
        }
        if(RESULT.containsKey("addr01"))
            addr1 = RESULT.get("addr01");
        if(RESULT.containsKey("addr02"))
            addr2           = RESULT.get("addr02");
        if(RESULT.containsKey("phone"))
            sms           = RESULT.get("phone");
        if(RESULT.containsKey("name"))
            sed.putString("NickName", RESULT.get("name"));
        if(RESULT.containsKey("push"))
            sed.putString("Push", RESULT.get("push"));
        sed.putString("APISERVER", APISERVER);
        // commit writes synchronously before returning, unlike apply.
        sed.commit();
    }
    /**
     * Posted by the GetVersion worker, so serverVersionName is already filled when this runs on
     * the main thread.
     */
    final Handler version_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            toast("버전 : " + versionName);
            // Any mismatch triggers the update prompt, not just an older local version. If the
            // server gave no versionName, serverVersionName stays "" and no prompt appears.
            if(!serverVersionName.equals("") && !serverVersionName.equals(versionName))
            {
                AlertDialog.Builder alert = new AlertDialog.Builder(DriverMainActivity.this);
                alert.setTitle("최신 버전이 아닙니다.");
                alert.setMessage("업데이트가 필요합니다.\n확인을 누르시면 마켓으로 이동합니다.\n이동 후 '업데이트' 를 눌러주세요.");
                alert.setPositiveButton("업데이트", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // finishApp cancels the timer and the location listener before the store
                        // listing opens. The activity finishes, but the new activity is still
                        // started.
                        finishApp();
                        Uri uri = Uri.parse("market://details?id=ktc.dairi.user");
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);
                    }
                });
                alert.show();
            }
        }
    };
    /**
     * CallSend does network I/O, so it runs on a worker. call_handler then reports rtnValue on the
     * main thread. If CallSend throws, no message is sent and nothing is shown.
     */
    private void CallTaxi()
    {
        new Thread(new Runnable() { 
        	public void run() { 
                 try{
            		 CallSend(); 


                     Message msg = call_handler.obtainMessage();        								     			
          		  	 call_handler.sendMessage(msg); 
                 }catch(Exception e){
                 	e.printStackTrace();
            	 }
        	} 
        }).start(); 
    }
    public void CallSend()
    {
        // Refreshes bNetwork, which call_handler reads again after this method returns.
        InternetCheck();
        if(!bNetwork)
        {
            return;
        }
        ConvertUtil cvt = new ConvertUtil();
        String nposix = "";
        String nposiy = "";
        // The decimal point is sent as '!' and only the first 9 characters are kept, e.g.
        // longitude 127.0276543 becomes "127!0276543" and then "127!02765"; shorter text is
        // padded with zeros first. Zero or negative values are never sent, so the field stays empty.
        if(POIX>0.0) {
            nposix = (Double.toString(POIX) + "000000").replace(".", "!");
            nposix = nposix.substring(0,9);
        }
        if(POIY>0.0)
        {
            nposiy = (Double.toString(POIY) + "000000").replace(".", "!");
            // Latitude keeps 8 characters, one fewer than longitude. For example, 37.4979123
            // becomes "37!4979123000000" and then "37!49791".
            nposiy = nposiy.substring(0,8);
        }
        String Params = "cwnum="+cwnum+",poix="+nposix+",poiy="+nposiy+",address="+sendAddress;
        Log.i("TaxiCall",Params); 
        // Only rtnValue is taken from the response. Every other returned key is ignored.
        HashMap<String, String> RESULT = cvt.DownloadAPIData(APISERVER + "TaxiCall/", Params, "1","Common","");
        if(RESULT.containsKey("rtnValue"))
        {
        	rtnValue = RESULT.get("rtnValue");
        }

    }
	  /**
	   * Makes a blocking reverse-geocode call for one result and joins admin area, locality and
	   * thoroughfare, skipping any that are null. Two newlines are added when the text is not
	   * empty. An empty result list makes get(0) throw, and the catch returns whatever was built
	   * so far, which is "" in that case. It runs only on workers through sendLocation.
	   */
	  private String showNowHere(double wgLat, double wgLon, boolean moveMap) {
		    StringBuilder sb = new StringBuilder(); 
		    try {
		      Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
		      List<Address> address = geocoder.getFromLocation(wgLat, wgLon , 1);
		      if (null != address.get(0).getAdminArea())
		          sb.append(address.get(0).getAdminArea()).append(" ");
		      if (null != address.get(0).getLocality())
		          sb.append(address.get(0).getLocality()).append(" ");
		      if (null != address.get(0).getThoroughfare())
		          sb.append(address.get(0).getThoroughfare());
		      if (!"".equals(sb.toString())){
		    	  sb.append("\n\n");
		      }             
		    } catch (Exception e) {
		        sb.append("");
		    }
		    return sb.toString();}

	  private String sendAddress = "";
	  TextView positiontv;
	  private void sendLocation()
	  { 
	      InternetCheck();
	      if(!bNetwork)
	      {
	          return;
	      }
		  
	      // Latitude is passed first because POIY holds latitude. trim drops the trailing newlines
	      // added by showNowHere.
	      myPosition = showNowHere(POIY, POIX, false).trim();
	      // When geocoding gives nothing, no send and no save happen. handler still runs
	      // afterwards and sets the label to this empty text.
	      if(myPosition.equals(""))
	      {
	      	return;
	      }
		  
	      ConvertUtil cvt = new ConvertUtil();
	      String nposix = "";
	      String nposiy = "";
	      if(POIX>0.0) {
	          nposix = (Double.toString(POIX) + "000000").replace(".", "!");
	          nposix = nposix.substring(0,9);
	      }
	      if(POIY>0.0)
	      {
	          nposiy = (Double.toString(POIY) + "000000").replace(".", "!");
	          nposiy = nposiy.substring(0,8);
	      }
          // Saved so MapDataLoad can restore the last position on a later start when no last-known
          // fix exists.
          SharedPreferences.Editor sed = getSharedPreferences("kic_dairi_driver", MODE_PRIVATE).edit();
          sed.putString("POIX", Double.toString(POIX));
          sed.putString("POIY", Double.toString(POIY));
          sed.putString("Address", myPosition);
          sed.commit();

          // Spaces become '!' and commas become '.' in the address, since a comma would split the
          // comma-separated Params into another field.
          String Params = "cwnum="+cwnum+",poix="+nposix+",poiy="+nposiy+",address="+myPosition.replace(" ","!").replace(",",".");

	      Log.i("sendLocation",Params);
	      // The server's reply is not checked.
	      cvt.DownloadAPIData(APISERVER + "KtcCarPositionUpdate/", Params, "1","Common","");
	  }

	    /**
	     * Bound to the main thread when the activity is created. It copies myPosition to the label
	     * after each sendLocation worker finishes.
	     */
	    final Handler handler = new Handler() { 
	        public void handleMessage(Message msg) { 
                positiontv.setText(myPosition);
	        } 
	    }; 

      public String FileName = "";
	    private boolean isRecording = false;
	    public MediaRecorder recorder = null;
	    /**
	     * A call made while recording is ignored. The phone vibrates for 300 ms, the folder on
	     * external storage is created if needed, and any old recorder is stopped and released.
	     * Each recording overwrites the same TRSSendMessage.mp4. RecordTimer starts only after
	     * start succeeds.
	     */
	    private void RecordStart()
	    {
	      if(isRecording)
	      {
	    	  return;
	      }
	      isRecording = true;
	      Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
	      vibrator.vibrate(300);

	      File mpath = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),"kic_dairi_driver");
	      if(!mpath.exists()){
	    	  mpath.mkdirs();
	      }  
	      if(recorder != null){
	          recorder.stop();
	          recorder.release();
	          recorder = null;	  
	      }
	      recorder = new MediaRecorder();
	  

	      
	      // MediaRecorder needs this order: audio source, then output format, then encoder and
	      // output file, all before prepare and start.
	      recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	      recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
	      recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);

	      recorder.setOutputFile(mpath.getAbsolutePath()+ "/TRSSendMessage.mp4");
	      try {
				recorder.prepare();
				recorder.start();
                RecordTimer();
	        } 
	        catch (IllegalStateException e)
	        {
	          Toast.makeText(getApplicationContext(), "error : " + e.getMessage(), Toast.LENGTH_LONG).show(); 
	          e.printStackTrace();
	        } catch (IOException e) {
	          e.printStackTrace();
	        }
    }
	    boolean RecordTimeOut = false;
	    /**
	     * Clears isRecording first, so RecordTimer's next tick stops rescheduling. It does network
	     * I/O and is run on a worker thread by RecordTimer. The file is posted as the raw request
	     * body with a multipart content type. The rtnValue from the XML reply is used as idx. The
	     * local file is then deleted, and the file info is posted together with the current
	     * coordinates.
	     */
	    private void RecordStop(){
        if(isRecording)
        {
          isRecording = false;
          if(recorder == null)
            return;
          recorder.stop();
          recorder.release();
          recorder = null;

          ConvertUtil cvt = new ConvertUtil();
          File dir =  new File(Environment.getExternalStorageDirectory().getAbsolutePath(),"kic_dairi_driver");
          String path = dir.getPath() +"/TRSSendMessage.mp4";
          String serverUrl = APISERVER +  "UploadFile_Ver3";
          String idx = null;
          try{
            File sourceFile = new File(path);
            FileInputStream mFileInputStream = new FileInputStream(sourceFile);
            URL url = new URL(serverUrl);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();  
            conn.setDoInput(true); // Allow Inputs
            conn.setDoOutput(true); // Allow Outputs
            conn.setUseCaches(false); // Don't use a Cached Copy
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+"*****");  
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            // The file is copied in chunks of at most 1 MiB, each sized by what available()
            // reports.
            int bytesAvailable = mFileInputStream.available(); // create a buffer of maximum size  
            int maxBufferSize = 1024 * 1024; 
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);  
            byte[] buffer = new byte[bufferSize];
            // read file and write it into form...
            int bytesRead = mFileInputStream.read(buffer, 0, bufferSize);
            while (bytesRead > 0){
              dos.write(buffer, 0, bufferSize);
              bytesAvailable = mFileInputStream.available();
              bufferSize = Math.min(bytesAvailable, maxBufferSize);
              bytesRead = mFileInputStream.read(buffer, 0, bufferSize);  
            }
            // getResponseCode sends the request and waits for the status.
            int serverResponseCode = conn.getResponseCode();
            if (serverResponseCode == HttpURLConnection.HTTP_OK){
          	InputStream is = conn.getInputStream();
          	if(is != null)
          	{
          		// idx stays null unless the reply is HTTP 200 and holds a rtnValue element, and in
          		// that case no file info is sent.
          		idx = ParsingData(is);
          	}
            }
            mFileInputStream.close();
            dos.flush();
            dos.close();
            // The file is deleted after any completed upload, whatever status came back. An
            // exception skips this step and leaves the file.
            if (sourceFile.exists()) {
                sourceFile.delete();
            }
            if(idx != null)
            {
          	  // Unknown coordinates are sent as "0" here, while the other senders use an empty
          	  // string.
          	  String nposix = "0";
          	  String nposiy = "0";
          	  if(POIX>0.0) {
          	      nposix = (Double.toString(POIX) + "000000").replace(".", "!");
          	      nposix = nposix.substring(0,9);
          	  }
          	  if(POIY>0.0)
          	  {
          	      nposiy = (Double.toString(POIY) + "000000").replace(".", "!");
          	      nposiy = nposiy.substring(0,8);
          	  }
          	  String Params = "cwnum="+cwnum+",idx="+idx+",poix="+nposix+",poiy="+nposiy+",address="+sendAddress;
          	  cvt.DownloadAPIData(APISERVER + "UploadFileInfo_Group_Ver3/", Params, "1","Common","");
           }
          }catch(Exception e){
        	  Log.i("RecordStop",e.toString());
        	  return;
          }         
        }
      }
      /**
       * Walks the pull-parser events until the first element named rtnValue and returns its text.
       * It returns null when the document ends without a match or when parsing throws.
       */
      public String ParsingData(InputStream data) {
         String Result = null;
     	 try
          {	 
            XmlPullParserFactory parserCreator = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = parserCreator.newPullParser();
            xpp.setInput(new InputStreamReader(data));
            while(true)
            {
              int eventType = xpp.next();
              if (eventType == XmlPullParser.END_DOCUMENT) 
                  break;              
              String name = xpp.getName();
              if(name != null)
              {
                  if (name.equals("rtnValue"))
                  {                                    	 
                    Result = xpp.nextText();
                    break;
                  }
              }
            }

          }
          catch(Exception e)
          {
              Result = null;
              e.printStackTrace();
          }
          return  Result;
      }
      /**
       * Counts ticks of RecordTimer and is reset on each start.
       */
      int val = 0;
	    Handler handlerRecord;
	    /**
	     * The handler is created on the calling thread, so it needs a Looper, which the main
	     * thread has. The first message is immediate and the rest follow at 1000 ms. val goes 1 to
	     * 30 at 0 to 29 s and reaches 31 at about 30 s. At that point RecordStop starts on a new
	     * thread and a timeout toast appears. If isRecording is already false, the chain just
	     * ends.
	     */
	    private void RecordTimer()
	    {
	    	val = 0;
	    	handlerRecord = new Handler(){         
	    		public void handleMessage(Message msg){   
	    	    	try{
		    	    	if(isRecording)
		    	    	{
		    	    		val++;
		    	    		if(val <= 30)
		    	    			handlerRecord.sendEmptyMessageDelayed(0, 1000);
		    	    		else
		    	    		{
		    	    	    	   Thread t = new Thread(new Runnable() { 
		    	    					public void run() { 
		    	    				      RecordStop();
		    	    					} 
		    	    				});
		    	    				t.start();
		    	    				RecordTimeOut = true;
		    	    				toast("시간 초과로 자동 전송 되었습니다.");
		    	    				return;
		    	    		}
		    	    	}
	    	    	}catch(Exception ex)
	    	    	{
	    	    		toast("음성호출 전송 실패");
	    	    	}
	    	    	    	    	    	
	    	    }
	    	};
	    	handlerRecord.sendEmptyMessage(0);
	    }    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    	super.onActivityResult(requestCode, resultCode, data);
	    	// Results other than RESULT_OK are ignored for every request code.
	    	if(resultCode == RESULT_OK){

                try {
                    if(requestCode==0) { // Main Login
                        // A null result from the intro means continue start-up. Any returned
                        // Intent closes this activity.
                        if(data == null) {
                            try
                            {
                                TelephonyManager mPhoneManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                                phoneNumber = mPhoneManager.getLine1Number();
                                // Strips a leading '+' and the next two digits. For example,
                                // "+821012345678" becomes "0" + "1012345678", giving
                                // "01012345678". A null number throws here, and the catch sets it
                                // to "".
                                if (phoneNumber.subSequence(0, 1).equals("+"))
                                    phoneNumber = "0" + phoneNumber.substring(3);
                            }
                            catch (Exception ex)
                            {
                                Log.i("Edan",ex.toString());
                                phoneNumber = "";
                            }


                            SharedPreferences prefs = getSharedPreferences("kic_dairi_driver", MODE_PRIVATE);
                            // The string "null" is the default, so a missing cwnum sends the user
                            // to the join screen with request code 2.
                            cwnum = prefs.getString("cwnum", "null");
                            addr1 = prefs.getString("addr01", "null");
                            addr2 = prefs.getString("addr02", "null");
                            sms = prefs.getString("sms", "null");
                            // APISERVER comes from a different preferences file than the account
                            // values.
                            APISERVER = getSharedPreferences("kic_dairi", MODE_PRIVATE).getString("APISERVER", "");

                            if (cwnum.equals("null")) {
                                Intent it = new Intent(DriverMainActivity.this, DriverJoin.class);
                                it.putExtra("APISERVER", APISERVER);

                                startActivityForResult(it, 2);
                                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                                return;
                            }
                            // Push registration and the old-package check start first. The version
                            // lookup runs on a worker because GetVersion makes a network call, and
                            // version_handler shows its outcome.
                            CallGCM();
                            DeleteBeforeVersion();
                            Thread t = new Thread(new Runnable() {
                                public void run() {
                                    GetVersion();
                                    Message msg = version_handler.obtainMessage();
                                    version_handler.sendMessage(msg);
                                }
                            });
                            t.start();
                        }
                        else
                        {
                            setResult(RESULT_OK, startintent);
                            finish();
                        }
                    } else if(requestCode==1) { // Setting
                        bSetting = false;
                    } else if(requestCode==2) { // join
                        // A cwnum of "x" from the join screen closes this activity. A null data
                        // Intent throws here and is only logged.
                        if (data.getStringExtra("cwnum").equals("x")) {
                            setResult(RESULT_OK, startintent);
                            finish();
                        } else {

                            // The new account values are kept in fields only and are not written
                            // to preferences here.
                            cwnum = data.getStringExtra("cwnum");
                            addr1 = data.getStringExtra("addr01");
                            addr2 = data.getStringExtra("addr02");
                            sms = data.getStringExtra("phone");
                            CallGCM();
                            DeleteBeforeVersion();
                            Thread t = new Thread(new Runnable() {
                                public void run() {
                                    GetVersion();
                                    Message msg = version_handler.obtainMessage();
                                    version_handler.sendMessage(msg);
                                }
                            });
                            t.start();
                        }

                    }
                } catch (Exception ex) {
                    Log.i("onActivityResult", ex.toString());
                }
	    	}
	}
	/**
	 * chkGpsService only shows a prompt, and loading continues either way. When a last-known
	 * network fix exists, updates come from the network provider; otherwise they come from GPS.
	 * Without a fix, the coordinates saved in preferences are used, and "0" means none was saved.
	 * Any exception resets both coordinates to 0.0.
	 */
	private void MapDataLoad()
	{
        chkGpsService();
        try
        {
        	bestProvider = LocationManager.NETWORK_PROVIDER;

            locM = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            
            currentLocation = locM.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            locL = new MyLocationListener();
           
            if (currentLocation != null) {
              // Updates arrive at most every 10000 ms and only after a move of at least 5 metres.
              locM.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 5, locL);
            }else{
              locM.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 5, locL);
            }
            if(currentLocation == null)
            {
            	SharedPreferences prefs = getSharedPreferences("kic_dairi_driver", MODE_PRIVATE);

                String sPOIX = prefs.getString("POIX","0");
                String sPOIY = prefs.getString("POIY","0");

                if(!sPOIX.equals("0"))
                    POIX = Double.parseDouble(sPOIX);
                if(!sPOIY.equals("0"))
                    POIY = Double.parseDouble(sPOIY);
            }
            else
            {

	            POIX    = currentLocation.getLongitude();
	            POIY    = currentLocation.getLatitude();

            }            

        }
        catch(Exception ex)
        {
        	POIX=0.0;
	    	POIY=0.0;
        }
	}
	  /**
	   * Callbacks run on the main thread's looper, because updates were requested from the main
	   * thread. Each fix updates and saves the coordinates, then starts a send right away. Sends
	   * therefore come both from fixes and from connTimer ticks.
	   */
	  public class  MyLocationListener implements LocationListener {
          public void onLocationChanged(Location loc) {
      	      POIX    = loc.getLongitude();
  	          POIY    = loc.getLatitude();

              SharedPreferences.Editor sed = getSharedPreferences("kic_dairi_driver", MODE_PRIVATE).edit();
              sed.putString("POIX", Double.toString(POIX));
              sed.putString("POIY", Double.toString(POIY));
              sed.commit();

              ConnectionSend();
          }
          public void onProviderDisabled(String provider) { }  
          public void onProviderEnabled(String provider) { }  
          public void onStatusChanged(String provider, int status, Bundle extras) {}
    
    };
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and only a confirm dialog is shown. Choosing yes runs
        // finishApp, and choosing no just closes the dialog.
        if(keyCode == KeyEvent.KEYCODE_BACK) { 
        	try{
	        	AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
	        	alt_bld.setTitle("종료");
		        alt_bld.setIcon(R.drawable.irio_icon_chauffeur_driver_128);
	        	alt_bld.setMessage("종료 하시겠습니까?");
		        alt_bld.setPositiveButton("예", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
                        finishApp();
		            }
		        });
		        alt_bld.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	return;
		            }
		        });   

		        AlertDialog alert = alt_bld.create();
		        alert.show();
        	}catch(Exception ex){
        	}
        	return true;
        }
        return super.onKeyDown(keyCode, event);
	}    
	/**
	 * Runs for 1300000 ms with ticks every GpsInterval. With the 300000 default, ticks fire at
	 * about 0, 300, 600 and 900 s. onFinish at 1300 s restarts the timer through ConnectionPool,
	 * so sends repeat until finishApp cancels it.
	 */
	private void ConnectionTimer()
	{
    	
        connTimer = new CountDownTimer(1300000, Integer.parseInt(GpsInterval)) {
            public void onTick(long millisUntilFinished) {
            	
              try{
	              ConnectionSend();
	
	          }catch (Exception e) {
	             e.printStackTrace();
	         }
            }
        	
            public void onFinish() {
              ConnectionPool();
            }
        };
	}
    /**
     * Geocoding and HTTP block, so they run on a new thread. The label update is posted even when
     * sendLocation returned early or threw inside its try.
     */
    private void ConnectionSend()
    {
        Thread t = new Thread(
        new Runnable() {
          public void run() {
            try{                                                     	              
              sendLocation();

              Message msg = handler.obtainMessage();                                                                     
              handler.sendMessage(msg);
            }catch (Exception e) {
            	e.printStackTrace();
              }
            }
        }
        );
        t.start();  		
    }

    private void ConnectionPool()
    {
        connTimer.start();
    }
    /**
     * LOCATION_PROVIDERS_ALLOWED is a comma-separated list of provider names. If "gps" is absent,
     * a terms dialog is shown, and accepting opens the system location settings. The result only
     * reports whether GPS was listed.
     */
    private boolean chkGpsService() {
		  String gs = Settings.Secure.getString(getContentResolver(),
		  Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		  if (gs.indexOf("gps", 0) < 0) {
			LayoutInflater li = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout ll = (LinearLayout)li.inflate(R.layout.driver_popdialog, null);
			new AlertDialog.Builder(DriverMainActivity.this)
			.setTitle("위치정보 수집 이용 약관")
			.setView(ll)
			.setPositiveButton("수락", new DialogInterface.OnClickListener() {						
			  public void onClick(DialogInterface dialog, int which) {
				
			    Intent gpsOptionsIntent = new Intent(
			    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			    gpsOptionsIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    startActivity(gpsOptionsIntent);                                     
			  }
			})
			.setNegativeButton("닫기", new DialogInterface.OnClickListener() {												
			  @Override
			  public void onClick(DialogInterface dialog, int which) {
			  }
			})
			.show();
			return false;
		  } else {
			return true;
		}
	}
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
	/**
	 * Schedules DriverNotiService every 10 minutes, first 10 s from now, using elapsed time that
	 * wakes the device. The push token is then sent to the server on a worker. Both cwnum and the
	 * token are AES-encrypted with newlines removed. The outcome is only logged.
	 */
	public void CallGCM()
	{
		try
		{
        	intent_Service = new Intent(this, DriverNotiService.class);
			// Request code 0 and no flags, so repeat calls with an equal Intent resolve to the
			// same PendingIntent.
			sender_Service = PendingIntent.getService(this, 0, intent_Service, 0);
	        long firstTime = SystemClock.elapsedRealtime();
	        firstTime += 10 * 1000;

	        if(am == null)
	        {
	            am = (AlarmManager) getSystemService(ALARM_SERVICE);
	            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
	                    firstTime, 1000 * 60 * 10, sender_Service);
	        } 
	        
		      // The token is read on the calling thread and captured for the worker. It may be
		      // null if no token is ready yet, and then Encrypt handles null.
		      final String token = FirebaseInstanceId.getInstance().getToken();
	        Thread t = new Thread(new Runnable()
	        { 

	          public void run() { 
	        	  try
	        	  {
		              ConvertUtil cvt = new ConvertUtil();

		              FormBody requestBody = new FormBody.Builder()
		              	.add("cwnum", aes.Encrypt(cwnum).replace("\n", ""))
		              	.add("fcmid", aes.Encrypt(token).replace("\n", ""))
		              	.build();
		              Response response = Common.CallApi(DriverMainActivity.this,APISERVER + "SaveFCMID",requestBody);
		              if(response != null) {
		                  HashMap<String, String> RESULT = cvt.ParsingData(response.body().byteStream(), "1","Common","");
		                  if(RESULT.containsKey("rtnValue"))
		                  {
		                      Log.d("FCMIntentService", "서버 등록 결과:" + RESULT.get("rtnValue"));   
		                  }
		                  else
		                  {
		                      Log.d("FCMIntentService", "서버 등록 결과:" + "실패");   
		                  }
		              }
		              else
		              {
		                  Log.d("FCMIntentService", "서버 등록 결과:" + "실패");   
		              }     
	        	  }
	        	  catch(Exception ex)
	        	  {
	        	      Log.d("FCMIntentService", "서버 등록 결과:" + ex);
	        	  }
	        	  
	          } 
	        }); 
	        t.start(); 
		}
		catch(Exception ex)
		{
			Log.i("CallGCM",ex.getMessage());
		}
  }
	/**
	 * Makes a network call, so it is called from workers only. The local name and code come from
	 * the package. The server's versionName is stored only if present, so version_handler's
	 * comparison is skipped when it is absent.
	 */
	private void GetVersion()
	{
		try
		{
		versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		versionCode    = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        ConvertUtil cvt = new ConvertUtil();
          HashMap<String, String> RESULT = cvt.DownloadAPIData(APISERVER + "KtcApplicationVersion/", "code=new_dairi_user", "1","ApplicationVersion","");

          if(RESULT.containsKey("versionName"))
          {
              serverVersionName = RESULT.get("versionName");
          }
		} catch (PackageManager.NameNotFoundException e) { }
	}
	/**
	 * Either Wi-Fi or mobile being connected sets bNetwork to true. The mobile entry can be null
	 * on devices without that network type.
	 */
	private void InternetCheck()
	{

        ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = manager
        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        wifiNetwork.isAvailable();
        boolean isWifi = wifiNetwork.isConnected();
        NetworkInfo mobileNetwork = manager
        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        boolean isMobile = false;
        if (mobileNetwork != null) {
            mobileNetwork.isAvailable();
            isMobile = mobileNetwork.isConnected();
        }
        
        if (!isWifi && !isMobile) {

            bNetwork = false;
        } else {
            bNetwork = true;
        }
	}
    public void MessageBox(String title,String message)
    {
    	AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
    	alt_bld.setTitle(title);
    	alt_bld.setMessage(message);
        alt_bld.setIcon(R.drawable.irio_icon_chauffeur_driver_128);
    	alt_bld.setPositiveButton("닫기",null);
        AlertDialog alert = alt_bld.create();
        alert.show();
        
    }
    /**
     * A null message is shown as "NULL". Toasts must be shown on a thread with a Looper, which is
     * why worker results go through Handlers first.
     */
    public void toast(String message)
    {
        if(message == null)	
        	message = "NULL";
    	Toast.makeText(this, message.toString(), Toast.LENGTH_LONG).show();
    }
    /**
     * Cancelling connTimer keeps onFinish from restarting it after the activity closes, and the
     * location listener is removed so that no fix starts another send.
     */
    public void finishApp()
    {
        try {
            toast("종료합니다");
			connTimer.cancel(); 
			locM.removeUpdates(locL);
            // The caller receives RESULT_OK with the Intent that started this activity.
            setResult(RESULT_OK, startintent);
            finish();
        }catch(Exception ex) {

        }
    }
    /**
     * The package lookup runs on a worker. The dialog must be built on the UI thread, which
     * runOnUiThread provides. The dialog cannot be dismissed by back or by tapping outside it, and
     * confirming opens the system uninstall screen for that package.
     */
    private void DeleteBeforeVersion(){
      new Thread(new Runnable(){
          @Override
          public void run(){
              if(IsBeforePackage()){
                runOnUiThread(new Runnable(){
                      @Override
                      public void run(){
                        final AlertDialog.Builder alt_bld = new AlertDialog.Builder(DriverMainActivity.this);
                          alt_bld.setCancelable(false);
                          alt_bld.setTitle("이전 버전 삭제");
                          alt_bld.setMessage("이전 버전 앱이 확인 되었습니다.\n삭제해주시기 바랍니다.");
                          alt_bld.setPositiveButton("확인",new DialogInterface.OnClickListener(){
                              @Override
                              public void onClick(final DialogInterface dialog, final int which){
                                  DriverMainActivity.this.startActivity(new Intent(Intent.ACTION_DELETE,Uri.fromParts("package","kic.dairi.user",null)));
                              }});
                          alt_bld.show();
                      }});
              }
          }
        }).start();
    }
    /**
     * Lists every launcher activity and searches them for one from the given package name. The
     * sort by display label does not change whether a match is found.
     */
    private boolean IsBeforePackage(){
        final PackageManager pm = getPackageManager();
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        final List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent,0);
        String compname = "kic.dairi.user";
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
        for (int i = 0; i < apps.size(); i++) {
            if( apps.get(i).activityInfo.packageName.equals(compname)){
                return true;
              }
          }
        return false;
    }
}
