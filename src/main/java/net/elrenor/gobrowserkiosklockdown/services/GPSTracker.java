/*
 * Reads a last known device location from the network or GPS provider. The Context constructor
 * stores the context and calls requestLocation, which records which providers are enabled,
 * registers this object for updates and copies the last known fix into lastLocation, latitude and
 * longitude. The getters refresh from lastLocation and otherwise return the cached values, which
 * stay 0.0 until a fix is found. The update callbacks are empty, so later fixes never reach these
 * fields; only another requestLocation call refreshes them.
 */
package net.elrenor.gobrowserkiosklockdown.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

public class GPSTracker extends Service implements LocationListener {
    boolean gpsEnabled = false;
    boolean networkEnabled = false;
    /**
     * Set when either provider is enabled, even if no last known location exists, so
     * canGetLocation can be true while the getters still return 0.0.
     */
    boolean locationAvailable = false;
    Location lastLocation;
    double latitude;
    double longitude;
    protected LocationManager locationManager;
    private Context context = null;

    public GPSTracker() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public boolean canGetLocation() {
        return this.locationAvailable;
    }

    public double getLatitude() {
        if (lastLocation != null) {
            latitude = lastLocation.getLatitude();
        }
        return latitude;
    }

    /**
     * Needs a non-null context. Without one, getSystemService throws, the outer catch logs it and
     * the current lastLocation is returned, which is null on first use.
     */
    public Location requestLocation() {

        try {
            locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // The network provider is tried first; GPS is consulted only when the network gave no
            // last known fix.
            if (gpsEnabled || networkEnabled) {
                locationAvailable = true;
                if (networkEnabled) {

                    try {
                        // Updates are requested at most every 60,000 ms or 10 metres and delivered
                        // on the main looper. A missing location permission throws
                        // SecurityException, which is logged and leaves lastLocation as it was.
                        locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER,
                                1000 * 60 * 1, 10, this, Looper.getMainLooper());
                        Log.i("Network", "Network");
                        if (locationManager != null) {
                            lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (lastLocation != null) {
                                latitude = lastLocation.getLatitude();
                                longitude = lastLocation.getLongitude();

                                Log.i("Lac", "latitude [" + latitude + " ]");
                                Log.i("Lac", "longitude [" + longitude + " ]");

                            }
                        }
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
                if (gpsEnabled) {
                    if (lastLocation == null) {
                        try {

                            locationManager.requestLocationUpdates(
                                    LocationManager.GPS_PROVIDER,
                                    1000 * 60 * 1, 10, this, Looper.getMainLooper());
                            Log.i("GPS Enabled", "GPS Enabled");
                            if (locationManager != null) {
                                lastLocation = locationManager
                                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                if (lastLocation != null) {
                                    latitude = lastLocation.getLatitude();
                                    longitude = lastLocation.getLongitude();
                                }
                            }
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns null when no provider is enabled or when neither provider had a last known fix.
        return lastLocation;
    }

    public double getLongitude() {
        if (lastLocation != null) {
            longitude = lastLocation.getLongitude();
        }

        return longitude;
    }

    public GPSTracker(Context context) {
        this.context = context;
        requestLocation();

    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
