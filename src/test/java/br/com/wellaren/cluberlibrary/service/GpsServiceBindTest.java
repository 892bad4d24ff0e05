/*
 * Tests GpsServiceBind as a bound service. A location simulated through Robolectric's
 * LocationManager must reach a listener added through the binder, be kept as the service's current
 * location, and be broadcast as ACTION_GPS_LOCATION_UPDATE with latitude and longitude extras.
 * After the service is destroyed, a second simulated fix must change neither the listener list nor
 * the broadcast list.
 */
package br.com.wellaren.cluberlibrary.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;

import br.com.wellaren.cluberlibrary.util.Constantes;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class GpsServiceBindTest {

    @Test
    public void boundClientGetsEachFixAndTheAppGetsItsBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted before the service is created.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final List<Intent> broadcasts = new ArrayList<>();
        // Collects every ACTION_GPS_LOCATION_UPDATE broadcast. RECEIVER_NOT_EXPORTED keeps the
        // registration local to the app.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(Constantes.ACTION_GPS_LOCATION_UPDATE), Context.RECEIVER_NOT_EXPORTED);

        // Only create() is run. onBind is called directly on the instance to get the binder and
        // its service.
        ServiceController<GpsServiceBind> controller = Robolectric.buildService(GpsServiceBind.class).create();
        GpsServiceBind service = ((GpsServiceBind.GpsServiceBinder) controller.get()
                .onBind(new Intent(app, GpsServiceBind.class))).getService();
        final List<Location> recebidas = new ArrayList<>();
        service.addListener(recebidas::add);
        // The service holds no location before the first fix.
        assertNull(service.getLocation());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-23.56);
        fix.setLongitude(-46.65);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The fix is delivered only once the main looper is idled.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(1, recebidas.size());
        // A delta of 0 is used because the same double values are passed straight through.
        assertEquals(-23.56, service.getLocation().getLatitude(), 0);
        assertEquals(1, broadcasts.size());
        assertEquals(-23.56, broadcasts.get(0).getDoubleExtra(Constantes.EXTRA_GPS_LOCATION_LATITUDE, 0), 0);
        assertEquals(-46.65, broadcasts.get(0).getDoubleExtra(Constantes.EXTRA_GPS_LOCATION_LONGITUDE, 0), 0);

        // After unbinding, the service stops listening: a later fix reaches nobody.
        controller.destroy();
        // Same fix as before. Both lists must stay at size 1.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, recebidas.size());
        assertEquals(1, broadcasts.size());
    }
}
