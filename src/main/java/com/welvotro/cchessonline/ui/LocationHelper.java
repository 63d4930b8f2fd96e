/*
 * Turns the device's last network-provider location into a comma-joined address string and caches
 * it in the default shared preferences. getCachedLocation calls getLocation only when more than
 * the refresh interval has passed since the stored time. Otherwise, or when that lookup yields
 * nothing, it falls back to the stored string.
 */
package com.welvotro.cchessonline.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.welvotro.util.StringUtil;

import java.io.IOException;
import java.util.List;

public class LocationHelper {
    private static final String LAST_LOCATION = "last_location";
    private static final String LAST_LOCATION_UPDATE_TIME = "last_location_update_time";
    /**
     * Fourteen days in milliseconds: 14*24*60*60*1000 = 1,209,600,000. This still fits in an int,
     * so the int arithmetic does not overflow before it widens to long.
     */
    private static final long LOCATION_UPDATE_INTERVAL = 14 * 24 * 60 * 60 * 1000;

    public static String getCachedLocation(Context context) {
        // A missing timestamp reads as 0, so the first call always sees a gap larger than the
        // interval and does a lookup.
        long lastUpdateTime = PreferenceManager.getDefaultSharedPreferences(context).getLong(LAST_LOCATION_UPDATE_TIME, 0);

        String loc = null;
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastUpdateTime > LOCATION_UPDATE_INTERVAL) {
            loc = getLocation(context);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            if (loc != null) {
                editor.putString(LAST_LOCATION, loc);
            }
            // The time is stored even when the lookup returned null, so no retry happens until the
            // interval passes again, and any earlier address stays stored.
            editor.putLong(LAST_LOCATION_UPDATE_TIME, currentTime);
            editor.commit();
        }

        // This is reached both when no refresh was due and when the refresh gave null; the result
        // is still null if nothing was ever stored.
        if (loc == null) {
            loc = PreferenceManager.getDefaultSharedPreferences(context).getString(LAST_LOCATION, null);
        }

        return loc;
    }

    public static String getLocation(Context context) {
        String loc = null;

        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Only the last known network fix is read and no new fix is requested, so this is null
            // when no fix exists.
            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null) {
                loc = null;
            } else {
                Geocoder addressProvider = new Geocoder(context);
                // A max result count of 1 asks for at most one address; the geocoder throws
                // IOException when its service can't be reached.
                List<Address> addresses = addressProvider.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address addr = addresses.get(0);
                    loc = StringUtil.join(",", addr.getCountryCode(), addr.getAdminArea(), addr.getSubAdminArea(), addr.getLocality(), addr.getThoroughfare(), addr
                            .getPostalCode());
                }
            }
        } catch (IOException e) {
        } catch (RuntimeException e) {
        }

        // An IOException or any RuntimeException, such as a SecurityException, leaves loc null, so
        // callers see the same result as "no location".
        return loc;
    }

}
