/*
 * Registers this device's Firebase token with the app's server whenever Firebase issues a new one.
 * onTokenRefresh picks the user or driver preference store from the "TYPE" key in "kic_dairi" and
 * reads the member number (cwnum) and server base URL (APISERVER) from it. If both are present, a
 * background thread posts the encrypted cwnum and token as a multipart form to APISERVER +
 * "SaveFCMID/". The reply is parsed only so its result can be logged, and nothing is stored from
 * it.
 */
package ktc.dairi.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cargoman.aes128.Aes128CargomanImpl;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseInstanceIDService";
    public String cwnum;
    public String APISERVER;
    public String ServiceCheck = null;
    Aes128CargomanImpl aes = new Aes128CargomanImpl();

    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                int arg1 = msg.arg1;
            } catch (Exception e) {
            }
        }
    };

    public MyFirebaseInstanceIDService() {

    }

    @Override
    public void onTokenRefresh() {
        SharedPreferences prefs;
        // TYPE defaults to "USER", so a device with no TYPE stored reads "kic_dairi_user"; any
        // other value reads "kic_dairi_driver".
        if (getSharedPreferences("kic_dairi", Context.MODE_PRIVATE).getString("TYPE", "USER").equals("USER"))
            prefs = getSharedPreferences("kic_dairi_user", Context.MODE_PRIVATE);
        else
            prefs = getSharedPreferences("kic_dairi_driver", Context.MODE_PRIVATE);

        cwnum = prefs.getString("cwnum", "");
        APISERVER = prefs.getString("APISERVER", "");
        ServiceCheck = prefs.getString("ServiceCheck", "True");

        // Without a member number or a server base there is nothing to register, so the method
        // returns before it fetches the token.
        if (cwnum.equals("") || APISERVER.equals(""))
            return;

        try {
            // The token is fetched on the calling thread and captured as final so the worker
            // thread below can read it.
            final String key = FirebaseInstanceId.getInstance().getToken();

            // The HTTP round trip runs on its own thread, so onTokenRefresh returns without
            // waiting for the server.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        ConvertUtil convertUtil = new ConvertUtil();

                        HttpClient client = new DefaultHttpClient();
                        // Both the connect and the read timeout are 10000 ms. A stalled server
                        // ends the thread with an IOException, which is logged as a failure.
                        client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
                        client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);

                        // The path is appended with no separator, so APISERVER must end in "/";
                        // for example, a base of "…/api/" posts to "…/api/SaveFCMID/".
                        HttpPost postRequest = new HttpPost(APISERVER + "SaveFCMID/");
                        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

                        // Line breaks are removed from the encrypted text so each form field is
                        // sent as a single line.
                        entity.addPart("cwnum", new StringBody(aes.Encrypt(cwnum).replace("\n", ""), Charset.forName("UTF-8")));
                        entity.addPart("fcmid", new StringBody(aes.Encrypt(key).replace("\n", ""), Charset.forName("UTF-8")));

                        postRequest.setEntity(entity);
                        HttpResponse response = client.execute(postRequest);

                        HttpEntity resEntity = response.getEntity();

                        if (resEntity != null) {
                            // Only the presence of "rtnValue" in the parsed map is checked; its
                            // value is written to the log and nothing else.
                            HashMap<String, String> hash = convertUtil.ParsingData(resEntity.getContent(), "1", "Common", "");
                            if (hash.containsKey("rtnValue")) {
                                Log.d("FCMIntentService", "서버 등록 결과:" + hash.get("rtnValue"));

                            } else {
                                Log.d("FCMIntentService", "서버 등록 결과:실패");
                            }
                        } else {
                            Log.d("FCMIntentService", "서버 등록 결과:실패");
                        }
                        // Releases the connections this client opened once its single request has
                        // been handled.
                        client.getConnectionManager().shutdown();
                    } catch (Exception e) {
                        // The ten-minute NotiService sends the token again.
                        Log.d("FCMIntentService", "서버 등록 결과:실패 " + e);
                    }
                }
            }).start();

        } catch (Exception e) {
        }
    }

}
