/*
 * sendNotification builds a high-priority notification with the default sound and big-text style,
 * optionally tied to an activity intent, and posts it under the caller's id. clearNotification
 * removes a notification by that same id.
 */
package br.com.wellaren.cluberlibrary.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import br.com.wellaren.cluberlibrary.ClUber;

/**
 * Posts the app's notifications on the channel ClUber.Defaults.NOTIFICATION_CHANNEL_ID. The
 * channel is (re)created before each post, because the app module sets that id only after the
 * library's AppApplication.onCreate.
 */
public class NotificationUtil {

    public static void createNotificationChannel(Context context) {
        // Channels exist only from Android 8.0 (API 26); earlier versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(ClUber.Defaults.NOTIFICATION_CHANNEL_ID,
                ClUber.Defaults.NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(ClUber.Defaults.NOTIFICATION_CHANNEL_DESC);
        // Creating a channel that already exists does not fail, and the user's own choices for it
        // stay in place.
        getManager(context).createNotificationChannel(channel);
    }

    public static void sendNotification(Context context, int id, int icon, String titulo, String texto, Intent intent) {
        // autoCancel is true here, so the notification goes away once tapped.
        sendNotification(context, id, icon, titulo, texto, true, intent);
    }

    /**
     * Without an intent, tapping the notification opens nothing. The same id replaces the earlier
     * notification.
     */
    public static void sendNotification(Context context, int id, int icon, String titulo, String texto,
                                        boolean autoCancel, Intent intent) {
        createNotificationChannel(context);
        // From Android 8.0 the channel's settings decide sound and importance; the priority and
        // sound set here apply to older versions.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ClUber.Defaults.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(titulo)
                .setContentText(texto)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(texto))
                .setAutoCancel(autoCancel)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (intent != null) {
            // The notification id doubles as the request code, so each id gets its own
            // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras when that id is posted
            // again. Android 12 and later require a mutability flag.
            builder.setContentIntent(PendingIntent.getActivity(context, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        getManager(context).notify(id, builder.build());
    }

    public static void clearNotification(int id, Context context) {
        getManager(context).cancel(id);
    }

    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
