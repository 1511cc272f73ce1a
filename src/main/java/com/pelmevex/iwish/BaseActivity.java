/*
 * Base for the app's activities, holding shared navigation helpers and a Google Play services
 * availability check.
 */
package com.pelmevex.iwish;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public abstract class BaseActivity extends AppCompatActivity {



    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


    protected void goHome() {
        // MainActivity_ is started on top; the current activity is not finished.
        Intent intent = new Intent(this, MainActivity_.class);
        startActivity(intent);
    }


    protected void goToWebSite(String url) {
        // Failures such as a null url or no app able to open the link are printed and ignored.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }



    protected boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(getApplicationContext());
        // Returns false whenever services are unavailable: a resolvable problem shows the Play
        // services dialog, whose result returns with request code 9000, and any other problem
        // shows a toast.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.google_play_services_not_available, Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return true;
    }
}
