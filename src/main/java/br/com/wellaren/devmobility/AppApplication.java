/*
 * Application entry point that runs the base class's startup, then copies this build's
 * configuration values into the library's static ClUber.AppBuild fields and sets a default
 * notification channel id.
 */
package br.com.wellaren.devmobility;

import br.com.wellaren.cluberlibrary.ClUber;

public class AppApplication extends br.com.wellaren.cluberlibrary.AppApplication {

    private static final String TAG = "AppApplication";

    @Override
    public void onCreate() {
        // The base onCreate runs before these static fields are assigned.
        super.onCreate();

        ClUber.AppBuild.DEBUG = BuildConfig.DEBUG;
        ClUber.AppBuild.APPLICATION_ID = BuildConfig.APPLICATION_ID;
        ClUber.AppBuild.BUILD_TYPE = BuildConfig.BUILD_TYPE;
        ClUber.AppBuild.VERSION_CODE = BuildConfig.VERSION_CODE;
        ClUber.AppBuild.VERSION_NAME = BuildConfig.VERSION_NAME;

        ClUber.Defaults.NOTIFICATION_CHANNEL_ID = "sampa_mobility_channel_id";
    }
}
