package io.ralvirel.ghosttalk;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Makes the Robolectric device one with Google Play services installed and up to date, as a phone
 * with the Play Store is (Robolectric's device has no such package).
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        // Returns SUCCESS for any context, so every availability check in a test sees Play
        // services as present and current.
        return ConnectionResult.SUCCESS;
    }
}
