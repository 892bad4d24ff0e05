package br.com.wellaren.cluberlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.service.GpsServiceBind;
import br.com.wellaren.stubs.ShadowJobSchedulerWork;

/**
 * Robolectric as the app's host, for the tests and the start command: the device (location granted, a GPS fix),
 * what Android would do and Robolectric leaves to its user (run the IntentServices the app starts and the work it
 * enqueues for its JobIntentServices, bind GpsServiceBind, open the screens the app starts), and the wait for the stand-in server (Volley answers on the
 * main looper; the main looper's clock runs on while waiting).
 */
public final class AppHost {

    private static Application appDoGps;

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The device: location permission granted, a fix at (lat, lng), GpsServiceBind ready for bindService, and no
     * geocoder of the platform (Geocoder.isPresent false, as without Google's location services), so the app
     * geocodes through the server.
     */
    public static void dispositivo(double lat, double lng) {
        ShadowGeocoder.setIsPresent(false);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(fix);
        ligarGps();
    }

    /** What bindService(GpsServiceBind) connects to (created now, so it sees the permission and fix given before). */
    private static void ligarGps() {
        GpsServiceBind gps = Robolectric.buildService(GpsServiceBind.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), GpsServiceBind.class),
                gps.onBind(new Intent(app(), GpsServiceBind.class)));
        appDoGps = app();
    }

    /** Empties the app's one request queue and the queued work, which outlive each test: the test before must not reach this one. */
    public static void semRespostasAnteriores() {
        VolleyController.getInstance(app()).getRequestQueue().cancelAll(request -> true);
        ShadowJobSchedulerWork.trabalhos().clear();
    }

    /** Runs the main looper (and the services started or work enqueued meanwhile) until done holds; false after 30 s. */
    public static boolean esperar(BooleanSupplier done) {
        long fim = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < fim) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            executarServicos();
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /**
     * Runs the app's IntentServices started since the last call, and the work enqueued for its JobIntentServices as
     * the JobScheduler would (each on its own worker thread, as Android does).
     */
    @SuppressWarnings("unchecked")
    public static void executarServicos() {
        for (Map.Entry<ComponentName, Intent> trabalho; (trabalho = ShadowJobSchedulerWork.trabalhos().poll()) != null; ) {
            try {
                Service servico = Robolectric.buildService((Class<Service>) Class.forName(trabalho.getKey().getClassName())).create().get();
                Intent intent = trabalho.getValue();
                new Thread(() -> ReflectionHelpers.callInstanceMethod(servico, "onHandleWork", ClassParameter.from(Intent.class, intent))).start();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (Intent it; (it = shadowOf(app()).getNextStartedService()) != null; ) {
            if (it.getComponent() == null) continue;
            try {
                Class<?> classe = Class.forName(it.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(classe)) {
                    Robolectric.buildService((Class<IntentService>) classe, it).create().startCommand(0, 1);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The next screen that the activity starts, once the app has started one (null after 30 s). */
    public static Intent proxima(Activity activity) {
        esperar(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The class name of proxima's screen. */
    public static String nomeDaProxima(Activity activity) {
        Intent it = proxima(activity);
        return it == null ? null : it.getComponent().getClassName();
    }

    /** The screen that the activity opened for a result, once it has opened one; it must be tela. */
    public static ShadowActivity.IntentForResult proximaParaResultado(Activity activity, Class<?> tela) {
        esperar(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult pedido = shadowOf(activity).getNextStartedActivityForResult();
        if (pedido == null || !tela.getName().equals(pedido.intent.getComponent().getClassName()))
            throw new AssertionError(tela.getSimpleName() + " não foi aberta");
        return pedido;
    }

    /** What Android does when a screen opened for a result finishes: its result goes back to the caller. */
    public static void devolver(Activity caller, ShadowActivity.IntentForResult pedido, Activity tela) {
        if (!tela.isFinishing()) throw new AssertionError(tela.getClass().getSimpleName() + " não terminou");
        shadowOf(caller).receiveResult(pedido.intent, shadowOf(tela).getResultCode(), shadowOf(tela).getResultIntent());
    }

    /** The next screen the app started, opened (created, started, resumed); null when none was started. */
    public static Activity proximaTela() {
        Intent it = shadowOf(app()).getNextStartedActivity();
        return it == null ? null : abrir(it);
    }

    /** Opens the screen that an explicit intent names. */
    @SuppressWarnings("unchecked")
    public static Activity abrir(Intent it) {
        if (appDoGps != app()) ligarGps();
        try {
            return Robolectric.buildActivity((Class<Activity>) Class.forName(it.getComponent().getClassName()), it).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
