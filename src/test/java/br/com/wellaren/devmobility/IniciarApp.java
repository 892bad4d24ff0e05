package br.com.wellaren.devmobility;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.wellaren.cluberlibrary.AppHost;
import br.com.wellaren.cluberlibrary.ClUber;
import standin.StandInServer;

/**
 * Starts the app as its host does (README: "Start the app"): Robolectric runs the manifest's launcher intent, with the
 * Application the manifest names, against the stand-in server, on a device at the app's default coordinates with
 * location permission given, and prints the screen reached. Not part of the test suite (run with -Dtest=IniciarApp).
 */
@RunWith(RobolectricTestRunner.class)
public class IniciarApp {

    @Test
    public void iniciar() {
        StandInServer.start();
        AppHost.dispositivo(ClUber.Defaults.LATITUDE, ClUber.Defaults.LONGITUDE);
        Intent launcher = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
        Activity splash = AppHost.abrir(launcher);
        System.out.println("App started: " + splash.getClass().getName());
        Intent proxima = AppHost.proxima(splash);
        if (proxima == null) {
            System.out.println("Screen reached: " + splash.getClass().getName());
            return;
        }
        Activity tela = AppHost.abrir(proxima);
        System.out.println("Screen reached: " + tela.getClass().getName() + " (" + tela.getTitle() + ")");
    }
}
