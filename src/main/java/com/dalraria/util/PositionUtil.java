/*
 * Wraps Android's location service in static helpers: init stores a LocationManager taken from a
 * Context, and the other methods use it to check that the GPS provider is enabled and to read its
 * last known fix. init must run first.
 */
package com.dalraria.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Deal with all things around where the user is
 *
 */
public class PositionUtil {
    /**
     * Shared by every method; null until init runs.
     */
    private static LocationManager locationManager;
    public static void init(Context context){
        locationManager = (LocationManager) context.getSystemService(context.LOCATION_SERVICE);
    }

    public static boolean canGetPosition(){
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){

            return false;
        } else {
            return true;
        }
    }

    public static Location getPosition(){
        if (!canGetPosition()){
            return null;
        }
        // Location permission may be missing
        try {
            // Returns the cached GPS fix without requesting a new one, and can be null when none
            // exists yet.
            return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e){
            e.printStackTrace();
            return null;
        }
    }
}
