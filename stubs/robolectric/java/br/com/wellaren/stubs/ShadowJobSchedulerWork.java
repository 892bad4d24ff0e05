// Stand-in for the device's JobScheduler in the work it is handed: Robolectric's own shadow keeps a job that work is
// enqueued for (JobIntentService.enqueueWork) but drops the work; this shadow of the same class (registered in
// src/test/resources/robolectric.properties) also keeps each work item, so that the host (AppHost) runs it as the
// device's JobScheduler would.
package br.com.wellaren.stubs;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Intent;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowJobSchedulerWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    private static final Queue<Map.Entry<ComponentName, Intent>> TRABALHOS = new ConcurrentLinkedQueue<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        int resultado = super.enqueue(job, work);
        if (resultado == JobScheduler.RESULT_SUCCESS) TRABALHOS.add(new AbstractMap.SimpleEntry<>(job.getService(), work.getIntent()));
        return resultado;
    }

    /** The work enqueued and not yet run, oldest first: the service that does it and its intent. */
    public static Queue<Map.Entry<ComponentName, Intent>> trabalhos() {
        return TRABALHOS;
    }
}
