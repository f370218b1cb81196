/*
 * Brings the service back once the scheduler sees a network: both jobs built here require a
 * network and are persisted, and each run starts McxService in the foreground only when online is
 * wanted and the service is not running yet. The one-shot retry job and the periodic watch share
 * this service and are told apart by job id. The retry delay grows with an attempt counter kept in
 * shared preferences. Both registered and cancelAll reset that counter to zero, and cancelAll also
 * drops the watch.
 */
package org.pellenia.mcx.android

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * Brings the service back online once a network is there. A one-shot retry
 * job re-queues itself with a growing delay ([OnlineRetry.delayMs]) while
 * starting fails; a periodic watch job runs beneath it.
 */
internal class OnlineJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        // Nothing to do while online is not wanted or already running.
        if (McxService.wantsOnline(this) && !McxService.running) {
            // Any exception from the start is caught, so the job still ends and a failed retry run
            // can queue the next step.
            try {
                startForegroundService(
                    Intent(this, McxService::class.java).setAction(McxService.ACTION_START),
                )
                AppLog.info("back online by itself", "after=network")
            } catch (e: Exception) {
                AppLog.failure("not started when the network came", e)
                // Only the retry job re-queues itself; the periodic watch
                // stays as it is.
                if (params.jobId == RETRY_ID) retrySoon(this)
            }
        }
        // The job is done either way.
        return false
    }

    /** Asks the system to reschedule the job. */
    override fun onStopJob(params: JobParameters) = true

    companion object {
        /**
         * RETRY_ID and WATCH_ID must differ, since onStartJob re-queues only when the run's id
         * equals RETRY_ID.
         */
        private const val RETRY_ID = 4711

        /** Stores the retry attempt, so it survives process death. */
        private const val PREFS = "pellenia-mcx-online-job"

        /** Interval of the periodic watch job: 15 min. */
        private const val WATCH_MS = 15L * 60_000L

        private fun Context.jobs() = getSystemService(JobScheduler::class.java)

        private fun Context.job(id: Int) =
            JobInfo.Builder(id, ComponentName(this, OnlineJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)

        /** Queues the next retry of the one-shot ladder; a pending
         * job is replaced (same id). */
        fun retrySoon(ctx: Context) {
            // Nothing is queued while online is not wanted.
            if (!McxService.wantsOnline(ctx)) return
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // The counter is read before it is bumped, so successive calls use 15 s, 30 s, 1 min
            // and so on. Attempt 5 gives 480 s, and attempt 6 would give 960 s but is capped at
            // 900 s.
            val attempt = prefs.getInt("attempt", 0)
            prefs.edit().putInt("attempt", attempt + 1).apply()
            runCatching {
                // A missing scheduler skips queuing without a log, while errors from schedule are
                // logged and swallowed.
                ctx.jobs()?.schedule(
                    ctx.job(RETRY_ID)
                        .setMinimumLatency(OnlineRetry.delayMs(attempt))
                        .build(),
                )
            }.onFailure { AppLog.failure("online retry not scheduled", it) }
        }

        /** Periodic watch job under the retry ladder. */
        private const val WATCH_ID = 4712

        fun watch(ctx: Context) {
            runCatching {
                ctx.jobs()?.schedule(
                    ctx.job(WATCH_ID).setPeriodic(WATCH_MS).build(),
                )
            }.onFailure { AppLog.failure("online watch not scheduled", it) }
        }

        /** Resets the retry ladder and cancels a pending retry; the
         * periodic watch stays in place. */
        fun registered(ctx: Context) {
            // Zeroing the counter makes the next failure start the ladder again at 15 s.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("attempt", 0).apply()
            runCatching { ctx.jobs()?.cancel(RETRY_ID) }
        }

        /** Cancels both jobs and resets the retry attempts. */
        fun cancelAll(ctx: Context) {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("attempt", 0).apply()
            runCatching {
                ctx.jobs()?.cancel(RETRY_ID)
                ctx.jobs()?.cancel(WATCH_ID)
            }
        }
    }
}
