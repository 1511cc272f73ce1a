/*
 * Reports this device's push token to the server for the stored user and records in
 * MySharedPreferences whether the server accepted it. The request runs asynchronously through
 * APIConnection, so the accepted flag is written later on the main thread while the token itself
 * is saved at once.
 */
package com.pelmevex.iwish;

import android.content.Context;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericFunctions {


    private Context cxt;

    public GenericFunctions(Context cxt){
        this.cxt = cxt;
    }


    public void sendRegistrationToServer(String refreshedToken) {

        final MySharedPreferences preferences = new MySharedPreferences(cxt);
        String user_id = preferences.getUserId();

        // No request or save happens when the stored user id is null, empty or the text None.
        if (user_id != null && !user_id.equals("") && !user_id.equals("None")) {
            try {
                JSONObject json = new JSONObject();
                json.put("device_android", refreshedToken);
                json.put("token", MyApp.token_id);
                json.put("user_id", user_id);

                APIConnection connection_saveToken = new APIConnection(new APIConnection.APIConnectionInterface() {
                    @Override
                    public void onStartLoading(APIConnection task) {}
                    @Override
                    public void onFinishedLoading(APIConnection task) {}
                    @Override
                    public void onCancelled(APIConnection task) {}
                    @Override
                    public void onDataArrival(APIConnection task, JSONObject json, int responseCode) {
                        // Success needs a real status (APIConnection reports 0 on a transport
                        // failure), anything but 500, and a body whose status is 1; a missing
                        // status key throws JSONException and records false. Failures routed to
                        // onError leave the stored flag unchanged.
                        boolean success = (responseCode != 0 && responseCode != HttpURLConnection.HTTP_INTERNAL_ERROR);
                        try {
                            if (success && (json != null) && (json.getInt("status") == 1))
                                preferences.deviceTokenSentToServer(true);
                            else
                                preferences.deviceTokenSentToServer(false);
                        }catch (JSONException e){
                            preferences.deviceTokenSentToServer(false);
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onError(APIConnection task, JSONObject json, int responseCode) {}
                }, APIConnection.APIConnectionType.POST, MyApp.api_url + "app/update-token/", json.toString());

                connection_saveToken.execute();

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs right after execute returns, before the server replies, and also when building
            // the JSON failed.
            preferences.saveDeviceToken(refreshedToken);
        }
    }

}
