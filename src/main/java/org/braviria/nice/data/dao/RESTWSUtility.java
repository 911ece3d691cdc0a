/*
 * Wraps HttpURLConnection in blocking helpers that turn every failure into null. callWS performs
 * the request and returns the body text, and callEZWS parses that text into JSON. For
 * authenticated calls the token comes from DataManagerSingleton at call time, so whatever token it
 * holds at that moment is sent.
 */
package org.braviria.nice.data.dao;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.util.StringUtils;
import org.json.JSONObject;

/**
 * HTTPS/REST client for the eZ Publish content API and the push APIs.
 */
public class RESTWSUtility {

    private static final String TAG = "RESTWSUtility";
    /**
     * Used for both the connect and the read timeout, in milliseconds: 20 seconds each.
     */
    private static final int TIMEOUT = 20000;

    /**
     * GET baseUrl + resource, with the OAuth token when auth is true. Null on any failure.
     */
    public static JSONObject callEZWS(String baseUrl, String resource, boolean auth) {
        // The URL is a plain concatenation with no separator added.
        return StringUtils.parseToJSONObject(callWS(baseUrl + resource, null, null, auth));
    }

    public static JSONObject callEZWS(String baseUrl, String resource) {
        return callEZWS(baseUrl, resource, false);
    }

    /**
     * Returns the response body, or null on any failure or a status other than 200. A non-null
     * postBody is sent as a form POST, otherwise the request is a GET. With auth the token held by
     * DataManagerSingleton goes in an "Authorization: OAuth" header.
     */
    public static String callWS(String url, Map<String, String> headers, String postBody, boolean auth) {
        HttpURLConnection connection = null;
        try {
            // openConnection does not connect yet; the settings below apply until getResponseCode
            // sends the request.
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Plain http URLs skip this step and get no SSL socket factory.
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(getSSLContext().getSocketFactory());
            }
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Custom headers go first, so an Authorization or Content-Type given here is replaced
            // by the lines below.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (auth) {
                connection.setRequestProperty("Authorization", "OAuth " + DataManagerSingleton.getInstance().getToken());
            }
            if (postBody != null) {
                // Encoded once up front so the fixed length matches the bytes sent; "é", for
                // example, counts as 2 bytes, not 1 character.
                byte[] bytes = postBody.getBytes("UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                // Fixed-length streaming sends Content-Length and avoids buffering the whole body
                // in the connection.
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }

            int status = connection.getResponseCode();
            // Any status but 200 counts as failure, other 2xx codes included.
            if (status != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "callWS " + url + ": HTTP " + status);
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies the body in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // Decodes as UTF-8 whatever charset the response declares.
            return body.toString("UTF-8");
        } catch (Exception e) {
            // The catch-all turns malformed URLs, I/O errors and timeouts into null after a log
            // line.
            Log.e(TAG, "callWS " + url + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, including the early return for a bad status.
                connection.disconnect();
            }
        }
    }

    /**
     * The SSL context of the app's HTTPS connections: the platform's, with its trust store.
     */
    public static SSLContext getSSLContext() {
        try {
            // The platform's default context, with its default trust store.
            return SSLContext.getDefault();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
