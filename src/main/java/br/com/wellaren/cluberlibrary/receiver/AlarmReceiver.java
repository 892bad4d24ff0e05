/*
 * Reacts to alarm broadcasts: for the ad alarm action it reads the EXIBE_ANUNCIO flag from the app
 * shared preferences and, when that flag is true and MyLifecycleHandler reports the application
 * open, enqueues AnuncioService in MODE_GET to reload the ads.
 */
package br.com.wellaren.cluberlibrary.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import br.com.wellaren.cluberlibrary.ClUber;
import br.com.wellaren.cluberlibrary.service.AnuncioService;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.MyLifecycleHandler;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = AlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.d(TAG, "Alarme disparado: " + intent.getAction());

        if (intent.getAction().equals("br.com.wellaren.cluber.ACTION_ALARME_ANUNCIO")){
            // Recarregar últimos anúncios depois de um tempo
            SharedPreferences sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(context);
            boolean exibeAnuncio = sharedPreferences.getBoolean("EXIBE_ANUNCIO", ClUber.Defaults.EXIBE_ANUNCIO);
            // Both conditions must hold, or nothing is queued. Ad id 0 is passed because MODE_GET
            // ignores the id, and AnuncioService then calls AlarmUtil.setAnuncioAlarm again, so
            // this receiver and that service form a repeating reload cycle.
            if (exibeAnuncio && MyLifecycleHandler.isApplicationOpen())
                AnuncioService.enqueueWorkMode(context, AnuncioService.MODE_GET, 0);
        }
    }

}
