/*
 * Drives LocationHelper.getCachedLocation under Robolectric with a granted coarse-location
 * permission, a fixed last known network fix and a shadowed Geocoder whose answer the test swaps
 * between calls. The first call looks the fix up and returns the address fields joined by commas.
 * A second call with a new geocoder answer still returns the stored string, and only after the
 * saved last_location_update_time is pushed back fifteen days does a call look the fix up again.
 */
package com.welvotro.cchessonline.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationHelperTest.FixedGeocoder.class)
public class LocationHelperTest {
    /** A geocoder that knows one address. */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        /**
         * Static because Robolectric creates the shadow instances itself. The test sets it before
         * each call it wants answered differently.
         */
        static Address address;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Coordinates and maxResults are ignored, so the location passed in cannot change the
            // answer.
            return Collections.singletonList(address);
        }
    }

    private static Address address(String locality) {
        Address a = new Address(Locale.CHINA);
        a.setCountryCode("CN");
        a.setAdminArea("Beijing");
        a.setLocality(locality);
        a.setThoroughfare("Main Street");
        a.setPostalCode("100080");
        return a;
    }

    @Test
    public void networkLocationIsJoinedAndLookedUpAgainAfterFourteenDays() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(39.98);
        fix.setLongitude(116.31);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

        FixedGeocoder.address = address("Haidian");
        // Country code, admin area, an empty field from an address part this test leaves unset,
        // locality, thoroughfare and postal code.
        assertEquals("CN,Beijing,,Haidian,Main Street,100080", LocationHelper.getCachedLocation(app));

        FixedGeocoder.address = address("Chaoyang");
        // Within the caching period the stored string comes back even though the geocoder now
        // answers Chaoyang.
        assertEquals("CN,Beijing,,Haidian,Main Street,100080", LocationHelper.getCachedLocation(app));
        // The last look-up as if it were 15 days ago.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("last_location_update_time",
                System.currentTimeMillis() - 15L * 24 * 60 * 60 * 1000).commit();
        assertEquals("CN,Beijing,,Chaoyang,Main Street,100080", LocationHelper.getCachedLocation(app));
    }
}
