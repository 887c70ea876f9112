/*
 * Checks that VpnWatchJob schedules one persisted periodic job and restarts the tunnel at most
 * once within its restart window. Also checks that GuardAdminReceiver warns before the admin is
 * removed and queues a tamper event once it is. GuardPrefs and GuardState are set by hand so the
 * job sees a paired phone with consent and no running tunnel.
 */
package com.calsarex.purity.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class WatchdogAndAdminTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void watchJobIsScheduledOnceAndRestartsTheTunnelAtMostEveryTwoMinutes() {
        // Scheduling twice must leave a single pending job, with a 15-minute interval and
        // persisted so it survives a reboot.
        VpnWatchJob.schedule(context);
        VpnWatchJob.schedule(context);
        List<JobInfo> jobs = context.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(15 * 60 * 1000L, jobs.get(0).getIntervalMillis());
        assertTrue(jobs.get(0).isPersisted());

        // This is the state in which the job should restart the tunnel: paired, consent granted,
        // tunnel marked down. A last restart time of 0 puts the first run outside the restart
        // window.
        new GuardPrefs(context).configure("https://127.0.0.1:1", "vpd_a", 1);
        ShadowVpnService.setPrepareResult(null);
        GuardState.vpnRunning = false;
        GuardState.lastVpnRestart = 0;
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        VpnWatchJob job = Robolectric.setupService(VpnWatchJob.class);
        job.onStartJob(null);
        assertEquals(GuardVpnService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        // A second run right after the first falls inside the window and starts nothing.
        job.onStartJob(null);
        assertNull(app.getNextStartedService());
    }

    @Test
    public void adminWarnsBeforeDisablingAndReportsTheDisable() {
        GuardAdminReceiver receiver = new GuardAdminReceiver();
        assertEquals("Si quitas esta protección, tu aliado recibirá un aviso.",
                receiver.onDisableRequested(context, new Intent()).toString());
        // onDisabled must queue a tamper_uninstall_attempt event, read back here as the first
        // queued entry.
        receiver.onDisabled(context, new Intent());
        assertTrue(EventQueue.readAll(context).get(0).contains("\"type\":\"tamper_uninstall_attempt\""));
    }
}
