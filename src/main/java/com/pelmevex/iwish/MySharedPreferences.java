/*
 * Wraps the default SharedPreferences to read the stored user id and to record the device token
 * and whether it reached the server.
 */
package com.pelmevex.iwish;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MySharedPreferences {

    private SharedPreferences preferences;

    public MySharedPreferences(Context cxt) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(cxt);
    }

    public String getUserId() {
        // Returns null when no user id has been stored.
        return preferences.getString("user_id", null);
    }

    public void deviceTokenSentToServer(boolean sent) {
        preferences.edit().putBoolean("device_token_sent", sent).apply();
    }

    public void saveDeviceToken(String token) {
        preferences.edit().putString("device_token", token).apply();
    }
}
