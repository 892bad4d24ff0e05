package br.com.wellaren.cluberlibrary;

import android.app.Application;

/**
 * The library's application class, which each app module extends.
 */
public class AppApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
