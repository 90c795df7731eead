/*
 * Fetches XML answers from API urls and flattens them into string maps. DownloadAPIData turns a
 * comma-separated list of key=value pairs into an encoded query, opens the url with ten-second
 * connect and read timeouts, and hands the stream to ParsingData. ParsingData walks the pull
 * parser's events, tracking whether it is inside the root element and, for list answers, inside an
 * item. It stores each field's text under its tag name.
 */
package ktc.dairi.user;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads the API server's XML answers. Type "1": each element inside root maps its name to its
 * text. Type "2": each field of every item inside root maps to the values of all items joined by
 * ",", so entry i of every list belongs to item i.
 */
public class ConvertUtil {

    @SuppressWarnings({"rawtypes", "unchecked"})
    public HashMap ParsingData(InputStream data, String type, String root, String item) throws IOException {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(data, "UTF-8");

            boolean inRoot = false;
            boolean inItem = false;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if (name.equals(root)) {
                        inRoot = true;
                    } else if (inRoot && type.equals("2") && name.equals(item)) {
                        inItem = true;
                    } else if (inRoot && (type.equals("1") || inItem)) {
                        String text = parser.nextText();
                        // Example: two items whose name fields are A and B leave name mapped to
                        // "A,B".
                        if (type.equals("2") && map.containsKey(name)) text = map.get(name) + "," + text;
                        map.put(name, text);
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if (name.equals(root)) inRoot = false;
                    else if (name.equals(item)) inItem = false;
                }
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
        return map;
    }

    /** Asks url with params ("key=value,key=value") as query parameters; any failure gives an empty map. */
    @SuppressWarnings("rawtypes")
    public HashMap DownloadAPIData(String url, String params, String type, String root, String item) {
        try {
            StringBuilder query = new StringBuilder();
            // Pairs without '=' are skipped, and only the first kept pair gets '?': "a=1,b,c=2"
            // becomes "?a=1&c=2".
            for (String pair : params.split(",")) {
                int eq = pair.indexOf('=');
                if (eq < 0) continue;
                query.append(query.length() == 0 ? "?" : "&")
                        .append(URLEncoder.encode(pair.substring(0, eq), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.substring(eq + 1), "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url + query).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            try (InputStream in = conn.getInputStream()) {
                return ParsingData(in, type, root, item);
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            Log.i("DownloadAPIData", e.toString());
            return new HashMap<String, String>();
        }
    }
}
