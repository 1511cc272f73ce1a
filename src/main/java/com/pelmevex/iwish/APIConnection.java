/*
 * Runs one HTTP request to a JSON API on a background thread and reports the outcome to an
 * APIConnectionInterface listener on the main thread. onPreExecute fires onStartLoading.
 * doInBackground sends the method, the fixed headers and an optional JSON body, then buffers the
 * response text in sbuilder. onPostExecute parses that text into json and calls onDataArrival or
 * onError, then onFinishedLoading. Request fields, buffer and error flag are per-instance state
 * handed from the worker step to the main-thread step, so each instance serves one request.
 */
package com.pelmevex.iwish;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class APIConnection extends AsyncTask<Object, String, Void>
{

    private final String TAG = "API-CONNECTION";
    private StringBuilder sbuilder;
    /**
     * Holds the HTTP status once the request completes; it is forced to 0 when the background step
     * failed, so listeners can read 0 as no usable response.
     */
    protected int httpResponseCode = 0;
    private String url;
    private APIConnectionType mode;
    private String entity = null;

    private boolean DEBUG = false;
    private long timelapse_s = 0, timelapse_e = 0;
    /**
     * Set by any exception in doInBackground; HTTP error statuses such as 404 do not set it and
     * still reach onDataArrival with their code.
     */
    private boolean errorOnRQ = false;


    public enum APIConnectionType
    {
        GET("GET"), POST("POST"), PUT("PUT"), PATCH("PATCH"), DELETE("DELETE");
        private String methodName;
        private APIConnectionType(String methodName){
            this.methodName  = methodName;
        }
        public String toString(){
            return this.methodName;
        }
    }


    /**
     * Callbacks arrive on the main thread as onStartLoading, then onDataArrival or onError (both
     * when onDataArrival throws JSONException), then onFinishedLoading; a cancelled task gets
     * onCancelled instead of the result callbacks.
     */
    public interface APIConnectionInterface
    {
        void onStartLoading(APIConnection task);
        void onFinishedLoading(APIConnection task);
        void onCancelled(APIConnection task);
        void onDataArrival(APIConnection task, JSONObject response, int responseCode) throws JSONException;
        void onError(APIConnection task, JSONObject response, int responseCode);
    }

    public APIConnection(APIConnectionInterface mInterface, APIConnectionType mode, String url, String data) {
        this.mInterface = mInterface;
        this.mode = mode;
        this.url = url;
        this.entity = data;
    }


    private APIConnectionInterface mInterface;


    private JSONObject json;


    /**
     * Only trims the URL and percent-encodes spaces; any exception, such as a null url, is printed
     * and returns null, which then fails in doInBackground and is caught there as a request error.
     */
    private static String convertURL(String url)
    {
        try {
            return url.trim().replace(" ","%20");
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Built when the instance is constructed, so the Authorization header carries the value
     * MyApp.token_id has at that moment, not when the task runs.
     */
    private final String[][] headers = new String[][]{
            { "Authorization", "Token "+MyApp.token_id },
            { "Content-Type", "application/json;charset=utf-8" },
            { "Accept-Language", "es" }
    };


    //region Background
    @Override
    protected Void doInBackground(Object... params) {


        DataOutputStream wr = null;
        BufferedReader reader = null;

        try
        {
            sbuilder = new StringBuilder();

            url = convertURL(url);

            // A missing body becomes an empty JSON object; only the body-carrying modes below
            // write it.
            if(entity==null) entity = "{}";

            URL httpURL = new URL(url);

            HttpURLConnection request;

            if (this.url.startsWith("https://"))
                request = (HttpsURLConnection) httpURL.openConnection();
            else
                request = (HttpURLConnection) httpURL.openConnection();


            // A connect or read timeout throws an IOException subtype, which the generic catch
            // below turns into errorOnRQ.
            request.setReadTimeout(30000); // milliseconds
            request.setConnectTimeout(20000); // milliseconds


            for (String[] header  : headers) {
                request.addRequestProperty(header[0], header[1]);
            }


            if (this.mode == APIConnectionType.GET)
            {
                request.setDoInput(true);
                request.setRequestMethod(this.mode.toString());
            }
            else if(this.mode == APIConnectionType.POST || this.mode == APIConnectionType.PUT || this.mode == APIConnectionType.PATCH || this.mode == APIConnectionType.DELETE)
            {
                request.setRequestMethod(this.mode.toString());
                request.setDoOutput(true);
                wr = new DataOutputStream(request.getOutputStream());
                // writeBytes writes only the low eight bits of each char of the entity.
                wr.writeBytes(entity);
            }

            httpResponseCode = request.getResponseCode();

            // Open the stream's request and read its response; an error status with no body has
            // no error stream and leaves the response empty.
            InputStream stream = (httpResponseCode < HttpURLConnection.HTTP_BAD_REQUEST) ? request.getInputStream() : request.getErrorStream();
            reader = new BufferedReader(new InputStreamReader((stream != null) ? stream : new ByteArrayInputStream(new byte[0]), "UTF-8"));

            String line = "";
            // readLine drops line breaks, so a multi-line body is joined into one line before
            // parsing.
            while ((line = reader.readLine()) != null)
                sbuilder.append(line);

        }
        catch (NullPointerException npe)
        {
            // All three catch blocks only record the failure; they differ just in the debug log
            // text.
            if(DEBUG)  Log.d(TAG, "onBackground NullPointerException "+npe.getMessage());
            errorOnRQ = true;
            npe.printStackTrace();
        }
        catch (RuntimeException re)
        {
            if(DEBUG) Log.d(TAG, "onBackground RuntimeException "+re.getMessage());
            errorOnRQ = true;
            re.printStackTrace();
        }
        catch (Exception e)
        {
            if(DEBUG)  Log.d(TAG, "onBackground Exception "+e.getMessage());
            errorOnRQ = true;
            e.printStackTrace();
        }
        finally {
            // Runs whether or not the request succeeded; close and flush failures are printed and
            // ignored so they cannot change the outcome.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (wr != null) {
                try {
                    wr.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    wr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }




    @Override
    protected void onPostExecute(final Void aVoid)
    {
        try {
            if (this.DEBUG) timelapse_e = System.currentTimeMillis();
            if(sbuilder != null){
                // Only text starting with '{' is parsed; an array, plain text or empty body leaves
                // json null. A malformed object throws JSONException into the catch below, which
                // calls onError but skips onFinishedLoading.
                if(sbuilder.toString().startsWith("{")) json = new JSONObject(sbuilder.toString());
            }
            printLog();
            if (errorOnRQ){
                // A failed request reports code 0 to onError, whatever status may have been read
                // before the failure.
                httpResponseCode = 0;
                onError();
            }else{
                onDataArrival();
            }
            onFinishedLoading();
            if (sbuilder != null){
                sbuilder.setLength(0);
                sbuilder.trimToSize();
            }
            sbuilder = null;
        }catch (RuntimeException re) {
            if(DEBUG) Log.d(TAG, "PostExecute RuntimeException "+re.getMessage());
            onError();
        }catch (Exception e) {
            if(DEBUG) Log.d(TAG, "PostExecute Exception "+e.getMessage());
            onError();
        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute once cancel has taken effect, so
     * onFinishedLoading does not run for a cancelled task.
     */
    @Override
    protected void onCancelled()
    {
        if (mInterface != null)
            mInterface.onCancelled(APIConnection.this);
        super.onCancelled();
    }

    //endregion

    //region lifecycle
    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        if (DEBUG) timelapse_s = System.currentTimeMillis();
        if (mInterface != null) mInterface.onStartLoading(APIConnection.this);
    }

    //endregion

    private void onDataArrival() {
        if (mInterface != null){
            try
            {
                // A JSONException thrown by the listener becomes an onError call with the same
                // json and code, after which onPostExecute still calls onFinishedLoading.
                mInterface.onDataArrival(APIConnection.this, json, httpResponseCode);
            }
            catch (JSONException e)
            {
                onError();
                e.printStackTrace();
            }
        }
    }

    private void onError() {
        if (mInterface != null){
            mInterface.onError(APIConnection.this, json, httpResponseCode);
        }
    }

    private void printLog() {
        if (DEBUG){
            Log.d(TAG, "---------------------------------");
            Log.d(TAG, String.format(Locale.getDefault(), "TOKEN: %s", MyApp.token_id != null ? "***" : "null"));
            Log.d(TAG, String.format(Locale.getDefault(), "URL: %s", url));
            Log.d(TAG, String.format(Locale.getDefault(), "METHOD: %s | HTTP CODE: %s | TIME LAPSE: %s ms", mode.toString(), String.valueOf(httpResponseCode), String.valueOf((timelapse_e-timelapse_s))));
            Log.d(TAG, String.format(Locale.getDefault(), "ENTITY: %s", entity !=null ? entity : ""));
            if (json != null) Log.d(TAG,  String.format(Locale.getDefault(), "JSON: %s", json.toString()));
        }
    }



    private void onFinishedLoading(){
        if (mInterface != null) mInterface.onFinishedLoading(APIConnection.this);
    }

}
