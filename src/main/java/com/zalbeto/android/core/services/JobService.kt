/*
 * Takes every dependency the jobs need and passes them to the job creators, which build each Job.
 * createPrivacyJobs registers only the privacy creator that PrivacyRequestJob needs. startCoreJobs
 * registers the core creator and schedules the three periodic jobs. The flags make repeated calls
 * register each creator once, while scheduling repeats on every start.
 */
package com.zalbeto.android.core.services

import com.evernote.android.job.JobManager
import com.zalbeto.android.core.jobs.ConfigFetchJob
import com.zalbeto.android.core.jobs.CoreJobCreator
import com.zalbeto.android.core.jobs.EventPublishJob
import com.zalbeto.android.core.jobs.GarbageCollectorJob
import com.zalbeto.android.core.jobs.PrivacyJobCreator
import com.zalbeto.android.core.model.Device
import com.zalbeto.android.core.model.ZalbetoConfiguration

/**
 * Registers the SDK's job creators with the job library, once each, and schedules its jobs.
 */
class JobService(
    private val config: ZalbetoConfiguration,
    private val logger: ZalbetoLogger,
    private val jobManager: JobManager,
    private val device: Device,
    private val repoService: RepoService,
    private val gdprService: GDPRComplianceService,
    private val eventPublisher: EventPublisher,
    private val callbacksService: ZalbetoCallbacksService
) {

    /**
     * Read and set only inside the two synchronized methods, which share this object's monitor.
     */
    private var privacyJobsCreated = false
    private var coreJobsCreated = false

    @Synchronized
    fun createPrivacyJobs() {
        if (!privacyJobsCreated) {
            jobManager.addJobCreator(PrivacyJobCreator(logger, gdprService))
            privacyJobsCreated = true
        }
    }

    @Synchronized
    fun startCoreJobs() {
        if (!coreJobsCreated) {
            jobManager.addJobCreator(
                CoreJobCreator(config, logger, device, repoService, gdprService, eventPublisher, callbacksService))
            coreJobsCreated = true
        }
        // Scheduling repeats on each call, with the intervals read from the configuration at that
        // moment.
        ConfigFetchJob.schedule(config.fetchConfigInterval())
        EventPublishJob.schedule(config.eventSendInterval())
        GarbageCollectorJob.schedule(config.gcInterval())
    }

    /**
     * Cancels every request the job library holds, privacy ones included, and logs the count at
     * DEBUG.
     */
    fun cancelAllJobs() {
        logger.d(TAG, "Cancelled ${jobManager.cancelAll()} jobs")
    }

    companion object {
        private const val TAG = "JobService"
    }
}
