/*
 * Checks NotificationUtil against Robolectric's NotificationManager shadow: the app's channel
 * exists after startup, sendNotification posts under the given id on
 * ClUber.Defaults.NOTIFICATION_CHANNEL_ID, and clearNotification cancels just that id.
 */
package br.com.wellaren.cluberlibrary.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.wellaren.cluberlibrary.ClUber;

@RunWith(RobolectricTestRunner.class)
public class NotificationUtilTest {

    @Test
    public void postsOnTheChannelTheAppCreatedWithItsOwnId() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Idles the main looper so that anything the application posted at start has run before
        // the channel is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // devmobility.AppApplication sets this id after the library's onCreate.
        assertNotNull(manager.getNotificationChannel("sampa_mobility_channel_id"));

        // Two overloads; distinct ids 2 and 3 keep both notifications posted at once.
        NotificationUtil.sendNotification(app, 2, android.R.drawable.ic_dialog_info, "Título", "Texto", false, null);
        NotificationUtil.sendNotification(app, 3, android.R.drawable.ic_dialog_info, "Chat", "Oi", new Intent());
        Notification notification = shadowOf(manager).getNotification(2);
        assertEquals(ClUber.Defaults.NOTIFICATION_CHANNEL_ID, notification.getChannelId());
        // With false, FLAG_AUTO_CANCEL stays unset, so a tap does not dismiss the notification.
        assertEquals(0, notification.flags & Notification.FLAG_AUTO_CANCEL);
        // The overload given an Intent sets a content intent to open on tap.
        assertNotNull(shadowOf(manager).getNotification(3).contentIntent);

        NotificationUtil.clearNotification(2, app);
        // Only id 3 is left after cancelling 2.
        assertEquals(1, shadowOf(manager).size());
    }
}
