/*
 * Derives the country code from the device's last known position. It picks the best enabled
 * location provider with no accuracy, power or cost requirement, takes that provider's cached fix,
 * and reverse-geocodes it to a single address. No fresh location is requested, so a device without
 * a cached fix yields null. Having no enabled provider, getting no address, or any exception also
 * yields null, and exceptions are logged.
 */
package com.fenvalix.ddc.util.locators;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.fenvalix.common.logging.Logger;

import java.util.List;

public class LocationLocator implements ILocator {

    @Override
    public String getCountry(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            return getCountry(context, locationManager);
        } catch (Exception e) {
            Logger.logWarning("Failed to get location from location locator.", e);
        }
        return null;
    }

    private String getCountry(Context context, LocationManager locationManager) throws Exception {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.NO_REQUIREMENT);
        criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(false);

        // The true flag limits the choice to enabled providers; null means none qualifies.
        String bestProvider = locationManager.getBestProvider(criteria, true);
        if (bestProvider == null) {
            return null;
        }

        Location location = locationManager.getLastKnownLocation(bestProvider);
        if (location == null) {
            Logger.logWarning("getLastKnownLocation is null");
            return null;
        }
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        // Asks for at most one result, and only the first address's country code is used.
        List<Address> addresses = new Geocoder(context).getFromLocation(lat, lng, 1);
        if (addresses.isEmpty()) {
            return null;
        }
        return addresses.get(0).getCountryCode();
    }

}
