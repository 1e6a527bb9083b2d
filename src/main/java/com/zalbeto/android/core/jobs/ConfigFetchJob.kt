/*
 * A periodic background job downloads the app's remote configuration through the core API and
 * stores it on the shared configuration object. It then reports success or failure back to the job
 * scheduler.
 */
package com.zalbeto.android.core.jobs

import com.zalbeto.android.core.api.ApiClient
import com.zalbeto.android.core.api.CoreApiEndpoints
import com.zalbeto.android.core.extensions.schedulePeriodic
import com.zalbeto.android.core.model.ZalbetoConfiguration
import com.zalbeto.android.core.services.ZalbetoLogger
import arrow.core.None
import arrow.core.Some
import com.evernote.android.job.Job
import com.kizitonwose.time.Interval
import com.kizitonwose.time.Second

class ConfigFetchJob(
    private val config: ZalbetoConfiguration,
    private val logger: ZalbetoLogger
) : Job() {

    companion object {
        private const val LOG_TAG = "ConfigFetchJob"

        const val TAG = "com.zalbeto.android.core.job.ConfigFetchJob"

        /**
         * Schedules repeated runs under TAG at the given interval, and CoreJobCreator maps that
         * tag back to a new job instance.
         */
        fun schedule(interval: Interval<Second>) = schedulePeriodic(TAG, interval)
    }

    override fun onRunJob(params: Params): Result {
        val dataJson = CoreApiEndpoints(ApiClient(config, logger)).getConfigJson(config.appId())

        // An empty result (None) is reported as FAILURE and leaves the stored remote configuration
        // unchanged.
        return when (dataJson) {
            is Some -> {
                config.setRemote(dataJson.t)
                Result.SUCCESS
            }
            is None -> {
                Result.FAILURE
            }
        }
    }
}
