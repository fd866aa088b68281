/*
 * Runs at most one location request at a time and keeps its manager, listener, callback and start
 * time in static fields. requestLocation checks the status, registers one listener on the chosen
 * providers and sets AppSettings.locating. A request then ends by a first fix, by a timeout in
 * abortLocating, or by a newer request. Each of these paths captures callback, calls stop and then
 * reports, so a callback is answered at most once.
 */
package app.calculator;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

/**
 * One-shot locating through the platform LocationManager. While a request runs
 * AppSettings.locating is true; MyReceiver then calls abortLocating on each TIME_TICK, which
 * ends a request that has found nothing for a minute.
 */
public class LocationHelper {

    public interface LocationCallback {
        /** type 1: fix (address never null); 0: no fix in time; -1: no location provider; 2: location off or not allowed. */
        void onLocation(int type, double latitude, double longitude, float accuracy, String address);
    }

    public static final long TIMEOUT_MILLIS = 60000;
    public static LocationManager manager;
    public static LocationListener listener;
    public static LocationCallback callback;
    public static Context appContext;
    public static long startTime;

    /** 0: location services off, -1: the device has no location provider, 1: usable. */
    public static int getLocationStatus(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return -1;
        List<String> providers = lm.getAllProviders();
        if (!providers.contains(LocationManager.GPS_PROVIDER) && !providers.contains(LocationManager.NETWORK_PROVIDER))
            return -1;
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            return 0;
        // From API 28 the device-wide location switch must also be on.
        if (Build.VERSION.SDK_INT >= 28 && !lm.isLocationEnabled()) return 0;
        return 1;
    }

    /**
     * Asks the enabled providers (only GPS when gpsOnly) for one fix; the first fix wins and is
     * reported on the main thread with its address. A request still running is ended with type 0.
     */
    public static void requestLocation(Context context, boolean gpsOnly, LocationCallback cb) {
        // The old callback is read before stop clears it, so the request being replaced still gets
        // its type 0 answer.
        LocationCallback old = callback;
        stop();
        if (old != null) old.onLocation(0, 0, 0, 0, null);
        int status = getLocationStatus(context);
        if (status != 1) {
            // Status 0 is reported as type 2, so callers see -1 only when no provider exists.
            cb.onLocation(status == -1 ? -1 : 2, 0, 0, 0, null);
            return;
        }
        appContext = context.getApplicationContext();
        manager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        callback = cb;
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Captured before stop nulls callback; a fix still queued after removal finds
                // callback null and reports nothing.
                LocationCallback done = callback;
                stop();
                if (done != null)
                    done.onLocation(1, location.getLatitude(), location.getLongitude(), location.getAccuracy(), getAddress(location));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            boolean asked = false;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (gpsOnly && !provider.equals(LocationManager.GPS_PROVIDER)) continue;
                if (!manager.isProviderEnabled(provider)) continue;
                // Both providers share one listener, polled every 1000 ms with no distance filter.
                // The single removeUpdates in stop drops every registration, so whichever provider
                // answers first wins.
                manager.requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
                asked = true;
            }
            // With gpsOnly set and GPS off, nothing is registered and the caller gets type 2.
            if (!asked) {
                stop();
                cb.onLocation(2, 0, 0, 0, null);
                return;
            }
        } catch (SecurityException e) {
            stop();
            cb.onLocation(2, 0, 0, 0, null);
            return;
        }
        // Set only after registration succeeded, so abortLocating times out only requests that are
        // really running.
        startTime = System.currentTimeMillis();
        AppSettings.locating = true;
    }

    /** Ends a request that has run for TIMEOUT_MILLIS without a fix, reporting type 0. */
    public static void abortLocating(Context context) {
        if (listener == null) {
            // With no request running, a stale locating flag is simply cleared.
            AppSettings.locating = false;
            return;
        }
        // Because TIME_TICK comes once a minute, a request ends at the first tick at least 60 s
        // after startTime, so somewhere between 60 and about 120 s in all.
        if (System.currentTimeMillis() - startTime < TIMEOUT_MILLIS) return;
        LocationCallback done = callback;
        stop();
        if (done != null) done.onLocation(0, 0, 0, 0, null);
    }

    public static void stop() {
        if (manager != null && listener != null) {
            try {
                manager.removeUpdates(listener);
            } catch (Exception e) {
            }
        }
        listener = null;
        callback = null;
        AppSettings.locating = false;
    }

    /** The geocoded address, or the coordinates as text when no geocoder answers. */
    public static String getAddress(Location location) {
        try {
            if (Geocoder.isPresent()) {
                List<Address> list = new Geocoder(appContext, Locale.CHINA).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (list != null && list.size() > 0) {
                    Address a = list.get(0);
                    StringBuilder sb = new StringBuilder();
                    // Address lines are joined with no separator; an address with no lines falls
                    // through to the coordinates.
                    for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) sb.append(a.getAddressLine(i));
                    if (sb.length() > 0) return sb.toString();
                }
            }
        } catch (Exception e) {
        }
        // The fallback text rounds to five decimals, so latitude 30.123456 becomes 30.12346.
        return String.format(Locale.CHINA, "纬度%.5f，经度%.5f", location.getLatitude(), location.getLongitude());
    }
}
