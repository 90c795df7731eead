/*
 * Posts a form with OkHttp and returns the response. execute() blocks, so the call belongs off the
 * main thread. An I/O error or a url OkHttp rejects is logged and yields null, which callers must
 * check.
 */
package ktc.dairi.user;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Common {
    /** Posts the form to url; null when the call fails. */
    public static Response CallApi(Context context, String url, FormBody body) {
        try {
            Request request = new Request.Builder().url(url).post(body).build();
            return new OkHttpClient().newCall(request).execute();
        } catch (IOException | IllegalArgumentException e) {
            Log.i("CallApi", e.toString());
            return null;
        }
    }
}
