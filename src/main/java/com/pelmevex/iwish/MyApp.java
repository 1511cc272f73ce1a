/*
 * Application whose public static fields hold process-wide settings that tests reassign directly.
 */
package com.pelmevex.iwish;

import android.app.Application;

public class MyApp extends Application {

    public static String token_id;

    public static String api_url = "https://api.giftlist.example/";
}
