/*
 * Robolectric shadow whose isGooglePlayServicesAvailable returns ConnectionResult.SUCCESS for
 * every call, whatever the context; it applies only to tests that register it as a shadow.
 */
package org.braviria.nice.shadows;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The Play services app belongs to the device: this shadow declares it present, as on a phone
 * that has it, so that the app's own check passes.
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
