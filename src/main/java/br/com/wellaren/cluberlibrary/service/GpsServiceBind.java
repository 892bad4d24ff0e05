/*
 * Inside a bound service, onCreate seeds mLocation with the newest last-known fix from the GPS and
 * network providers and subscribes to both. Each later fix replaces mLocation, goes to a snapshot
 * of the listener list, and is broadcast within the app's own package. onDestroy stops the updates
 * and drops the listeners.
 */
package br.com.wellaren.cluberlibrary.service;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import br.com.wellaren.cluberlibrary.util.Constantes;

import java.util.ArrayList;
import java.util.List;

/**
 * Bound service that follows the device's location (GPS and network providers) while some screen
 * is bound: it keeps the latest fix for getLocation, hands each new fix to the added listeners and
 * broadcasts it as ACTION_GPS_LOCATION_UPDATE.
 */
public class GpsServiceBind extends Service implements LocationListener {

    /**
     * This is the minimum time between updates, in milliseconds, requested from each provider. The
     * distance threshold passed with it is 0, so any movement qualifies.
     */
    private static final long INTERVALO_MS = 1000;

    private final IBinder mBinder = new GpsServiceBinder();
    private final List<GpsServiceBindListener> mListeners = new ArrayList<>();
    private LocationManager mLocationManager;
    private Location mLocation;

    public class GpsServiceBinder extends Binder {
        public GpsServiceBind getService() {
            return GpsServiceBind.this;
        }
    }

    public interface GpsServiceBindListener {
        void onUpdateLocation(Location location);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Without the location permission (asked by the screens) the service stays without a fix.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // A provider the device lacks is skipped, so updates are never requested from it.
            if (mLocationManager.getAllProviders().contains(provider)) {
                Location last = mLocationManager.getLastKnownLocation(provider);
                // Whichever provider's cached fix is newer by timestamp is kept. For example, a
                // GPS fix from 10 s ago loses to a network fix from 2 s ago.
                if (last != null && (mLocation == null || last.getTime() > mLocation.getTime())) {
                    mLocation = last;
                }
                // Updates are delivered on the main looper, so onLocationChanged and every
                // listener run on the UI thread.
                mLocationManager.requestLocationUpdates(provider, INTERVALO_MS, 0, this, Looper.getMainLooper());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Stops both provider subscriptions. Clearing the listeners means the destroyed service
        // holds no references to screens.
        mLocationManager.removeUpdates(this);
        mListeners.clear();
        super.onDestroy();
    }

    /**
     * Null until the first fix.
     */
    public Location getLocation() {
        return mLocation;
    }

    /**
     * A listener added after a fix gets it at once.
     */
    public void addListener(GpsServiceBindListener listener) {
        // The same listener added twice is kept twice and gets each fix twice; removeListener
        // drops only one copy.
        mListeners.add(listener);
        if (mLocation != null) {
            listener.onUpdateLocation(mLocation);
        }
    }

    public void removeListener(GpsServiceBindListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onLocationChanged(Location location) {
        mLocation = location;

        // Iterating over a copy lets a listener add or remove listeners inside onUpdateLocation
        // without a ConcurrentModificationException.
        for (GpsServiceBindListener listener : new ArrayList<>(mListeners)) {
            listener.onUpdateLocation(location);
        }

        Intent intent = new Intent(Constantes.ACTION_GPS_LOCATION_UPDATE);
        intent.putExtra(Constantes.EXTRA_GPS_LOCATION_LATITUDE, location.getLatitude());
        intent.putExtra(Constantes.EXTRA_GPS_LOCATION_LONGITUDE, location.getLongitude());
        // Restricting the broadcast to this package keeps the coordinates from reaching other
        // apps.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
