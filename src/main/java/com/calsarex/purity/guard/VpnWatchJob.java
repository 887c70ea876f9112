/*
 * JobService that wakes every 15 minutes and starts GuardVpnService again when
 * VpnWatch.shouldRestart allows it. The restart timestamp is kept in GuardState so attempts stay
 * throttled between runs.
 */
package com.calsarex.purity.guard;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.net.VpnService;

/** Tarea periódica que reabre el VPN si se cayó. */
public class VpnWatchJob extends JobService {
    private static final int JOB_ID = 4782;

    public static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        // Returning early when a job with this id is already pending keeps repeated calls from
        // rescheduling it and resetting its period.
        for (JobInfo pending : scheduler.getAllPendingJobs()) {
            if (pending.getId() == JOB_ID) return;
        }
        // 15 minutes is the shortest period JobScheduler allows. A persisted job survives a reboot
        // but needs the RECEIVE_BOOT_COMPLETED permission.
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, VpnWatchJob.class))
                .setPeriodic(15 * 60 * 1000L)
                .setPersisted(true)
                .build();
        try {
            scheduler.schedule(job);
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        long now = System.currentTimeMillis();
        boolean permitted;
        try {
            permitted = VpnService.prepare(this) == null;
        } catch (Exception e) {
            // If consent cannot be checked, it counts as not granted, so no restart is tried.
            permitted = false;
        }
        if (VpnWatch.shouldRestart(new GuardPrefs(this).configured(), permitted,
                GuardState.vpnRunning, now, GuardState.lastVpnRestart)) {
            // The time is recorded before the start, so a start that fails still waits out the
            // two-minute interval.
            GuardState.lastVpnRestart = now;
            try {
                GuardVpnService.start(this);
            } catch (Exception ignored) {
            }
        }
        // All the work is done synchronously, so false tells the scheduler this run is finished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // True asks the scheduler to retry this run if it is stopped early.
        return true;
    }
}
