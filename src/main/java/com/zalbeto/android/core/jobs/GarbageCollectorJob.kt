/*
 * A periodic background job deletes stored event data older than a configured age. It catches any
 * error, so a failed pass is reported to the scheduler as a failure instead of crashing.
 */
package com.zalbeto.android.core.jobs

import com.zalbeto.android.core.extensions.schedulePeriodic
import com.zalbeto.android.core.model.Clock
import com.zalbeto.android.core.model.ZalbetoConfiguration
import com.zalbeto.android.core.services.ZalbetoLogger
import com.zalbeto.android.core.services.RepoService
import com.evernote.android.job.Job
import com.kizitonwose.time.Interval
import com.kizitonwose.time.Second

class GarbageCollectorJob(private val config: ZalbetoConfiguration,
                          private val logger: ZalbetoLogger,
                          private val repoService: RepoService) : Job() {

    companion object {
        const val LOG_TAG = "GarbageCollectorJob"

        const val TAG = "com.zalbeto.android.events.GarbageCollectorJob"

        fun schedule(interval: Interval<Second>) = schedulePeriodic(TAG, interval)
    }

    override fun onRunJob(params: Params): Result {
        return try {
            // Turns the configured age into a cutoff point in the past, and only data from before
            // that point is deleted.
            val deleteOlderThan = Clock.timeAgo(config.gcDeleteOlderThan())
            logger.d(LOG_TAG, "Trying to delete data older than $deleteOlderThan")

            repoService.deleteEventDataOlderThan(deleteOlderThan)

            Result.SUCCESS
        } catch (throwable: Throwable) {
            logger.d(LOG_TAG, "Failed to run GC", throwable)

            Result.FAILURE
        }
    }
}
