package br.com.wellaren.devmobility;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.wellaren.cluberlibrary.AppHost;
import standin.StandInServer;

/**
 * The README's start command, outside the test suite (its name matches no test pattern; run it with
 * -Dtest=AppStart): Robolectric starts the manifest's launcher intent, with the manifest's Application, against the
 * stand-in server, on a device with location granted and a GPS fix (-Dlat, -Dlng), opens each screen the app starts
 * and prints it, and ends on the screen reached once no other opens for 30 s.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        StandInServer.start();
        Application app = AppHost.app();
        AppHost.dispositivo(Double.parseDouble(System.getProperty("lat", "-23.5505")),
                Double.parseDouble(System.getProperty("lng", "-46.6333")));
        Intent it = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity tela = null;
        while (it != null) {
            if (it.getComponent() == null) {
                System.out.println("app: opens " + it.getAction() + " " + it.getData());
            } else {
                tela = AppHost.abrir(it);
                System.out.println("app: screen " + tela.getClass().getSimpleName());
            }
            it = AppHost.esperar(() -> shadowOf(app).peekNextStartedActivity() != null)
                    ? shadowOf(app).getNextStartedActivity() : null;
        }
        System.out.println("app: screen reached: " + (tela == null ? "none" : tela.getClass().getSimpleName()));
    }
}
