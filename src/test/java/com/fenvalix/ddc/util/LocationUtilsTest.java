/*
 * Checks that creating the app looks up the country of the last known location on a thread named
 * LocationUtils. The country is stored along with its EU and US flags, and the next start skips
 * the lookup. A shadow geocoder answers only near Paris, and the test finds the lookup threads by
 * name to wait for them.
 */
package com.fenvalix.ddc.util;

import android.Manifest;
import android.app.Application;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.fenvalix.ddc.TestApp;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.context.Settings;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationUtilsTest.ParisGeocoder.class)
public class LocationUtilsTest {

    /** The phone's geocoder: France around Paris, nothing elsewhere. */
    @Implements(Geocoder.class)
    public static class ParisGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Any point within 0.1 degree of 48.86, 2.35 on both axes gets one address with code
            // FR, and the test's 48.8566, 2.3522 is inside that range.
            if (Math.abs(latitude - 48.86) > 0.1 || Math.abs(longitude - 2.35) > 0.1) {
                return Collections.emptyList();
            }
            Address address = new Address(Locale.FRANCE);
            address.setCountryCode("FR");
            return Collections.singletonList(address);
        }
    }

    /** Waits for the lookup threads that LocationUtils started; true if there was one. */
    private static boolean joinLookups() throws InterruptedException {
        // Only live threads are listed, so true means a lookup was still running when the scan
        // ran. Each one is joined for at most 10 s.
        boolean found = false;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("LocationUtils".equals(thread.getName())) {
                thread.join(10000);
                found = true;
            }
        }
        return found;
    }

    @Test
    public void theFirstStartStoresTheCountryOfTheLastKnownLocation() throws Exception {
        // Waits out lookups started by the app the runner already created, before any permission
        // or location exists.
        joinLookups();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        Location paris = new Location(LocationManager.GPS_PROVIDER);
        paris.setLatitude(48.8566);
        paris.setLongitude(2.3522);
        paris.setTime(System.currentTimeMillis());
        // Both providers are enabled and hold the same fix, so the lookup finds it whichever
        // provider it asks.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(locationManager).setProviderEnabled(provider, true);
            shadowOf(locationManager).setLastKnownLocation(provider, paris);
        }

        TestApp.fresh();
        assertTrue(joinLookups());
        Settings settings = AppContext.settings();
        assertEquals("FR", settings.getCountry());
        assertTrue(settings.isEuCountry());
        assertFalse(settings.isUsCountry());
        assertFalse(settings.isTimeToUpdateCountry());

        // With the country stored and no update due, a second fresh start launches no lookup
        // thread.
        TestApp.fresh();
        assertFalse(joinLookups());
    }
}
