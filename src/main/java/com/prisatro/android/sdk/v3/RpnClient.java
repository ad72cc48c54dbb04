/*
 * Makes the SDK's two GET requests to the RPN API, for the unlock confirmation and the
 * metered-access settings, through one shared Apache HttpClient. Each call builds its URL from the
 * API base, the method name and Util.buildQueryString, reads the whole body as JSON and rejects a
 * response whose success field is false. Every failure, including that rejection and any parse
 * error, reaches the caller as an RpnClientException with the message 'Error communicating with
 * server'. The finally blocks release the connection in every case, and calls block the calling
 * thread for up to the configured timeouts.
 */
package com.prisatro.android.sdk.v3;

import com.prisatro.android.sdk.v3.metered.BaseMeteredAccessSettings;
import com.prisatro.android.sdk.v3.metered.MeteredAccessSettings;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class RpnClient {
    private static final String TAG = "rpn." + RpnClient.class.getSimpleName();

    // API method name constants
    private static final String GET_CONFIRMATION2_API = "get_confirmation2";
    private static final String GET_METERED_ACCESS_SETTINGS_API = "get_metered_access_settings";

    private final HttpClient mHttpClient;

    /**
     * Built eagerly when the class loads, so every caller shares one client and its connection
     * pool.
     */
    private static RpnClient sInstance = new RpnClient();
    public static RpnClient instance() {
        return sInstance;
    }

    private RpnClient() {
        
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params,
                "UTF-8");
        // Five seconds to connect and five seconds without data while reading before the request
        // throws, which the callers wrap.
        HttpConnectionParams.setConnectionTimeout(params, 5000);
        HttpConnectionParams.setSoTimeout(params, 5000);


        SchemeRegistry schemeRegistry = new SchemeRegistry();

        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https",
                SSLSocketFactory.getSocketFactory(), 443));
        // The thread-safe manager lets requests from several threads share the single client.
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
                params, schemeRegistry);
        mHttpClient = new DefaultHttpClient(cm, params);
        
    }

    /**
     * Fetches the unlock confirmation for this app from the server.
     * An unlock_status of 1 means the app is unlocked.
     *
     * @throws RpnClientException 
     */ 
    public Confirmation getConfirmation2() throws RpnClientException {
        String uri = Configuration.RPN_API_URL + 
            GET_CONFIRMATION2_API + Util.buildQueryString();

        HttpEntity entity = null;
        Confirmation confirmation;

        try {
            HttpGet req = new HttpGet(uri);
            HttpResponse response = mHttpClient.execute(req);
            entity = response.getEntity();

            // The whole body is read as one string before parsing; a body that is not a JSON
            // object throws and is wrapped below.
            InputStream is = entity.getContent();
            String result = Util.slurpStringFromStream(is);
            JSONObject json = new JSONObject(result);

            boolean success = json.getBoolean("success");
            if (!success) {
                // Thrown inside the try, so the catch below wraps it and the server's error_msg
                // survives only as the cause's message.
                throw new RpnClientException(json.getString("error_msg"));
            }

            confirmation = new Confirmation();
            // All three keys are required; a missing one makes its getter throw and fails the
            // whole call.
            confirmation.unlock_value = json.getDouble("unlock_value");
            confirmation.unlock_status = json.getInt("unlock_status");
            confirmation.download_url = json.getString("download_url");
        } catch (Exception rce) {
            throw new RpnClientException("Error communicating with server", rce);
        } finally {
            // Close the connection after we got the response
            if (entity != null) {
                try {
                    // Consuming the rest of the entity releases the connection back to the
                    // manager, on success and failure alike.
                    entity.consumeContent();
                } catch (IOException ioe) {
                    // Not important for us
                }
            }
            
        }

        return confirmation;
    }

    public MeteredAccessSettings getMeteredAccessSettings() throws RpnClientException {
        String uri = Configuration.RPN_API_URL +
            GET_METERED_ACCESS_SETTINGS_API + Util.buildQueryString();

        HttpEntity entity = null;

        try {
            HttpGet req = new HttpGet(uri);
            HttpResponse response = mHttpClient.execute(req);
            entity = response.getEntity();

            String result = Util.slurpStringFromStream(entity.getContent());
            JSONObject json = new JSONObject(result);

            boolean success = json.getBoolean("success");
            if (!success) {
                throw new RpnClientException(json.getString("error_msg"));
            }

            int period = json.getInt("period");
            // type must name a UsageMeter constant exactly; valueOf throws on any other text,
            // failing the call.
            MeteredAccessSettings.UsageMeter type = MeteredAccessSettings.UsageMeter.valueOf(json.getString("type"));
            int value = json.getInt("value");
            long next_sync_time = json.getLong("nst");

            // Seconds on the wire become milliseconds: period 60 becomes 60000, and nst becomes a
            // time comparable with System.currentTimeMillis in RpnApi; the counter noun is not
            // sent and comes from the Configuration defaults.
            return new BaseMeteredAccessSettings(
                period * 1000, type, value, next_sync_time * 1000,
                Configuration.getDefaultMeteredAccessSettings().getCounterNoun());
        } catch (Exception rce) {
            throw new RpnClientException("Error communicating with server", rce);
        } finally {
            // Close the connection after we got the response
            if (entity != null) {
                try {
                    entity.consumeContent();
                } catch (IOException ioe) {
                    // Not important for us
                }
            }
        }
    }

    /**
     * Filled from the get_confirmation2 JSON; RpnApi and RpnActivity read only unlock_status,
     * treating 1 as unlocked.
     */
    public static class Confirmation {
        public double unlock_value;
        public int unlock_status;
        public String download_url;
    }

    /**
     * Thrown by both requests; the message is the generic server error and the cause holds the
     * underlying failure.
     */
    public static class RpnClientException extends Exception {
        private static final long serialVersionUID = 1L;
    
        /**
         * Constructs a new {@code RpnClientException} that includes the current stack trace.
         */
        public RpnClientException() {
        }
    
        /**
         * Constructs a new {@code RpnClientException} with the current stack trace, the specified detail
         * message and the specified cause.
         * 
         * @param detailMessage
         *            the detail message for this exception.
         * @param throwable
         *            the cause of this exception.
         */
        public RpnClientException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    
        /**
         * Constructs a new {@code RpnClientException} with the current stack trace and the specified detail
         * message.
         * 
         * @param detailMessage
         *            the detail message for this exception.
         */
        public RpnClientException(String detailMessage) {
            super(detailMessage);
        }
    
        /**
         * Constructs a new {@code RpnClientException} with the current stack trace and the specified cause.
         * 
         * @param throwable
         *            the cause of this exception.
         */
        public RpnClientException(Throwable throwable) {
            super(throwable);
        }
    }
}
