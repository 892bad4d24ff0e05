package br.com.wellaren.cluberlibrary.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's single preferences file, the one every screen, service and model reads and writes.
 */
public class SharedPreferencesUtil {

    public static SharedPreferences getAppSharedPreferences(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
