package br.com.wellaren.cluberlibrary;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;

import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.MyLifecycleHandler;
import br.com.wellaren.cluberlibrary.util.NotificationUtil;

/**
 * The library's application class, which each app module extends.
 */
public class AppApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new MyLifecycleHandler());
        // Firebase settings come from the string resources google_app_id, google_api_key, ...
        FirebaseApp.initializeApp(this);
        // Facebook login, when the app has a Facebook project (settings from the manifest's meta-data)
        if (AppUtil.hasFacebookProject(getResources())) FacebookSdk.sdkInitialize(this);
        // Posted, so it runs after the app module's onCreate has set its channel id.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                NotificationUtil.createNotificationChannel(AppApplication.this);
            }
        });
    }
}
