package br.com.wellaren.cluberlibrary.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Registered by AppApplication: counts the app's activities, so code without an activity (alarm
 * receiver, ads) knows whether the app is open (an activity alive) and visible (one started).
 */
public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    /** The handler the running application registered. */
    private static MyLifecycleHandler registrado;

    private int created;
    private int destroyed;
    private int started;
    private int stopped;

    public MyLifecycleHandler() {
        registrado = this;
    }

    public static boolean isApplicationOpen() {
        return registrado != null && registrado.created > registrado.destroyed;
    }

    public static boolean isApplicationVisible() {
        return registrado != null && registrado.started > registrado.stopped;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        created++;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        stopped++;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        destroyed++;
    }
}
