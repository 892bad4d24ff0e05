/*
 * Checks that firing the ads alarm scheduled by AlarmUtil.setAnuncioAlarm enqueues the ANUNCIO job
 * while an activity is running, and enqueues nothing once that activity has been destroyed. The
 * helper schedules the alarm, checks its trigger time, fires its PendingIntent by hand and idles
 * the main looper so the broadcast is handled.
 */
package br.com.wellaren.cluberlibrary.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import br.com.wellaren.cluberlibrary.util.AlarmUtil;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

    @Test
    public void adsAlarmReloadsAdsOnlyWhileTheAppIsOpen() throws Exception {
        // The ads flag is on, so the only thing that differs between the two firings is whether
        // the activity is alive.
        SharedPreferencesUtil.getAppSharedPreferences(app).edit().putBoolean("EXIBE_ANUNCIO", true).commit();
        ActivityController<Activity> tela = Robolectric.buildActivity(Activity.class).setup();

        dispararAlarme();
        assertEquals(1, jobs.getAllPendingJobs().size());
        assertEquals(Constantes.JobID.ANUNCIO, jobs.getAllPendingJobs().get(0).getId());

        // Pending jobs are cleared first, so the empty check below can only pass if the second
        // firing scheduled nothing.
        jobs.cancelAll();
        tela.pause().stop().destroy();
        dispararAlarme();
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    private void dispararAlarme() throws PendingIntent.CanceledException {
        AlarmUtil.setAnuncioAlarm(app);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarme = shadowOf(alarmManager).getNextScheduledAlarm();
        // Exact equality works because Robolectric's clock does not move between scheduling the
        // alarm and reading it.
        assertEquals(SystemClock.elapsedRealtime() + AlarmUtil.ANUNCIO_INTERVALO_MS, alarme.getTriggerAtMs());
        // Sends the alarm's PendingIntent directly instead of advancing the clock to its trigger
        // time.
        alarme.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
