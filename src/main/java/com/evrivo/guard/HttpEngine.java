/*
 * Performs one HTTP GET per request on an AsyncTask and reports back through an Android Handler.
 * sendRequest starts an HttpTask, whose background step fetches the URL built by Request. A 200
 * response with a body is read as hex text, decrypted with the shared Blowfish key from
 * RequestUtils and trimmed. onPostExecute then posts ANSWER_OK with that string, or ANSWER_ERR
 * when any step produced null.
 */
package com.evrivo.guard;

import android.os.AsyncTask;
import android.os.Handler;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class HttpEngine {

    /**
     * Values for Message.what sent to the caller's handler; the answer string travels in obj only
     * with ANSWER_OK.
     */
    public static final int ANSWER_OK = 1;
    public static final int ANSWER_ERR = 2;
    //===============
    // 0-неверный;
    // 1-без проверки;
    // 2-верный;
    // 3-возвращённый;
    // 4-не найденный.
    //=========================

    public static final int SERIAL_ILLEGAL_STATE_REQUEST = -1;
    /**
     * The server codes that callers switch on; -1 is produced locally by parse, not by the server.
     */
    public static final int SERIAL_NO_CORRECT = 0;
    public static final int SERIAL_NO_CHECK = 1;
    public static final int SERIAL_CORRECT = 2;
    public static final int SERIAL_REFUND = 3;
    public static final int SERIAL_NO_FOUND = 4;

    /**
     * In milliseconds, and applied only as the socket read timeout; the connect timeout is not
     * set.
     */
    private static final int CONNECTION_TIMEOUT = 5000;


    public void sendRequest(Request req, Handler h) {
        // A new task is needed for every call because an AsyncTask instance can be executed only
        // once.
        HttpTask task = new HttpTask(h);
        task.execute(req);
    }

    private class HttpTask extends AsyncTask<Request, Void, String> {

        private Handler mHandler;

        public HttpTask(Handler h) {
            this.mHandler = h;
        }

        @Override
        protected String doInBackground(Request... req) {
            String responseBody = null;
            // Protocol and I/O failures are logged and swallowed, leaving null, which
            // onPostExecute turns into ANSWER_ERR.
            try {
                responseBody = sendRequest(req[0]);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return responseBody;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Runs on the UI thread after the background step, so the handler receives exactly one
            // message per request.
            if (result == null) {
                mHandler.obtainMessage(ANSWER_ERR).sendToTarget();
            } else {
                mHandler.obtainMessage(ANSWER_OK, result).sendToTarget();
            }
        }

        public String sendRequest(Request request) throws ClientProtocolException, IOException {
            String responseBody = null;
            // Create a new HttpClient and GET request
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(request.getRequest());
            httpget.setHeader("User-Agent", "EvriVo");

            // Execute HTTP GET request
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), CONNECTION_TIMEOUT);
            HttpResponse response = httpClient.execute(httpget);
            HttpEntity resEntity = response.getEntity();
            int statucCode = response.getStatusLine().getStatusCode();
            // A non-200 status or an entity reporting zero length yields null; an unknown length
            // of -1 is still read.
            if (statucCode == HttpStatus.SC_OK && resEntity.getContentLength() != 0) {
                String buffer = EntityUtils.toString(resEntity);
                responseBody = parse(buffer);
            }

            return responseBody;
        }

        private String parse(String responseBody) throws IOException {
            String ansver;
            if (responseBody == null) {
                ansver = null;
            } else {
                // The body must be hex text, and the decrypted bytes are read as UTF-8.
                byte[] data = Blowfish.hexToBytes(responseBody);
                String envData = new String(RequestUtils.cryptoWithBlowFish(data, false), "UTF-8");
                // trim drops characters at or below U+0020 from both ends, so stray control
                // characters around the numeric code do not reach Integer.parseInt.
                ansver = envData.trim();
                // Decrypted text that starts as an XML document is replaced by "-1", which callers
                // read as SERIAL_ILLEGAL_STATE_REQUEST.
                if (ansver.startsWith("<?xml"))
                    ansver = "-1";
            }
            return ansver;
        }
    }
}
