package br.com.wellaren.cluberlibrary.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * The ads refresh alarm: one shot, re-armed by each AnuncioService MODE_GET run. Its action is
 * the one the manifest routes to receiver/AlarmReceiver.
 */
public class AlarmUtil {

    public static final long ANUNCIO_INTERVALO_MS = AlarmManager.INTERVAL_HALF_HOUR;

    public static void setAnuncioAlarm(Context context) {
        Intent intent = new Intent(Constantes.ACTION_ALARME_ANUNCIO).setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + ANUNCIO_INTERVALO_MS, pendingIntent);
    }
}
