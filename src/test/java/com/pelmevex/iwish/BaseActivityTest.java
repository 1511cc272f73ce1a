/*
 * Checks BaseActivity behaviour through a MainActivity_ that Robolectric builds for each test:
 * title and application, navigation intents, and the Play services check. ShadowAvailability,
 * active only where @Config names it, forces a chosen availability code to reach the success and
 * unresolvable branches.
 */
package com.pelmevex.iwish;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * Robolectric routes GoogleApiAvailability.isGooglePlayServicesAvailable here for tests that
     * list this shadow.
     */
    @Implements(GoogleApiAvailability.class)
    public static class ShadowAvailability {
        /**
         * Static and never reset, so each test using the shadow sets it before calling
         * checkPlayServices.
         */
        static int code;

        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            return code;
        }
    }

    /**
     * JUnit makes a new test instance per method, so each test gets a freshly created and resumed
     * activity.
     */
    private final MainActivity activity = Robolectric.setupActivity(MainActivity_.class);

    @Test
    public void startsWithTheAppAndItsName() {
        assertTrue(activity.getApplication() instanceof MyApp);
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
    }

    @Test
    public void goHomeStartsMainActivity() {
        activity.goHome();
        // getNextStartedActivity pops the recorded intent, so a second call in the same test sees
        // the next one.
        assertEquals(MainActivity_.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void goToWebSiteViewsTheUrlAndCatchesANullOne() {
        activity.goToWebSite("https://example.org/list");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/list", intent.getDataString());

        // A null address must start no activity and must not finish this one; the test also
        // expects no exception.
        activity.goToWebSite(null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void checkPlayServicesShowsTheResolutionDialogWhenMissing() {
        // Without the shadow the default availability answer is used, and the test expects it to
        // be treated as resolvable.
        assertFalse(activity.checkPlayServices());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }

    @Test
    @Config(shadows = ShadowAvailability.class)
    public void checkPlayServicesAnswersTrueWhenAvailable() {
        ShadowAvailability.code = ConnectionResult.SUCCESS;
        assertTrue(activity.checkPlayServices());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    @Config(shadows = ShadowAvailability.class)
    public void checkPlayServicesToastsAnUnresolvableError() {
        // This code is expected to give a toast and no dialog.
        ShadowAvailability.code = ConnectionResult.INTERNAL_ERROR;
        assertFalse(activity.checkPlayServices());
        assertEquals(activity.getString(R.string.google_play_services_not_available), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
