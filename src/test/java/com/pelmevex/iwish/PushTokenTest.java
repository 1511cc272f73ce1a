/*
 * Drives MyFirebaseMessagingService.onNewToken against UpdateTokenServer and checks both the
 * server's records and the default SharedPreferences the app writes. setUp points MyApp.api_url
 * and token_id at the stub before the service is created; the asynchronous cases then idle the
 * main looper until the device_token_sent flag changes.
 */
package com.pelmevex.iwish;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.UpdateTokenServer;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    private UpdateTokenServer server;
    private SharedPreferences preferences;
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        server = new UpdateTokenServer(0);
        // Static, so the value stays set for later tests; each setUp overwrites it with a new
        // server's address.
        MyApp.api_url = server.url();
        MyApp.token_id = "secret";
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newTokenReachesTheServerAndIsMarkedSent() throws Exception {
        preferences.edit().putString("user_id", "7").apply();
        service.onNewToken("device-1");
        APIConnectionTest.idleUntil(() -> preferences.getBoolean("device_token_sent", false));
        assertEquals("device-1", server.deviceTokens.get("7"));
        // The stored token_id reaches the server prefixed with "Token ".
        assertEquals("Token secret", server.authorizations.get("7"));
        assertEquals("device-1", preferences.getString("device_token", null));
        assertTrue(preferences.getBoolean("device_token_sent", false));
    }

    @Test
    public void statusZeroLeavesTheTokenUnsent() throws Exception {
        // The flag starts true so that a reset to false is observable.
        preferences.edit().putString("user_id", "7").putBoolean("device_token_sent", true).apply();
        // The stub answers status 0 when device_android is missing, and the test expects that
        // answer to clear the flag.
        service.onNewToken(null);
        APIConnectionTest.idleUntil(() -> !preferences.getBoolean("device_token_sent", true));
        assertFalse(preferences.getBoolean("device_token_sent", true));
        assertTrue(server.deviceTokens.isEmpty());
    }

    @Test
    public void noStoredUserSendsAndSavesNothing() {
        // Both an empty string and "None" count as no user; no idling follows, so nothing is
        // expected to be saved or sent.
        for (String user : new String[]{"", "None"}) {
            preferences.edit().putString("user_id", user).apply();
            service.onNewToken("device-1");
            assertNull(preferences.getString("device_token", null));
        }
        assertTrue(server.deviceTokens.isEmpty());
    }
}
