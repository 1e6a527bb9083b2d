/*
 * Periodic job that publishes stored event data for the current shopper, but only after checking
 * the stored GDPR answer. Each run reads the shopper from RepoService and asks
 * GDPRComplianceService what the stored answer allows. An accepted answer hands the shopper to
 * EventPublisher. Any other answer maps to a ZalbetoStoppedReason, tells the callbacks service and
 * asks ZalbetoManager to pause. JobService.startCoreJobs schedules it by TAG with the configured
 * event send interval.
 */
package com.zalbeto.android.core.jobs

import arrow.core.None
import arrow.core.Some
import arrow.core.Try
import com.evernote.android.job.Job
import com.kizitonwose.time.Interval
import com.kizitonwose.time.Second
import com.zalbeto.android.core.ZalbetoManager
import com.zalbeto.android.core.extensions.schedulePeriodic
import com.zalbeto.android.core.model.Device
import com.zalbeto.android.core.model.Shopper
import com.zalbeto.android.core.model.ZalbetoConfiguration
import com.zalbeto.android.core.model.ZalbetoStoppedReason
import com.zalbeto.android.core.services.CheckOptInResult
import com.zalbeto.android.core.services.EventPublisher
import com.zalbeto.android.core.services.GDPRComplianceService
import com.zalbeto.android.core.services.RepoService
import com.zalbeto.android.core.services.ZalbetoCallbacksService
import com.zalbeto.android.core.services.ZalbetoLogger

class EventPublishJob(
    private val config: ZalbetoConfiguration,
    private val logger: ZalbetoLogger,
    private val device: Device,
    private val repoService: RepoService,
    private val eventPublisher: EventPublisher,
    private val gdprService: GDPRComplianceService,
    private val callbacksService: ZalbetoCallbacksService
) : Job() {

    companion object {
        private const val LOG_TAG = "EventPublishJob"

        /**
         * The full tag under which the request is stored; tests and the example look the job up by
         * it, so changing it changes those lookups.
         */
        const val TAG = "com.zalbeto.android.core.job.EventPublishJob"

        fun schedule(interval: Interval<Second>) = schedulePeriodic(TAG, interval)
    }

    /**
     * Publishes only for a shopper who opted in. Otherwise the lifecycle listener hears why, and
     * the SDK pauses until it is started again.
     */
    override fun onRunJob(params: Params): Result {
        val shopper = repoService.shopper()
        return when (shopper) {
            is None -> {
                // With no ad id the run fails without telling the listener or pausing, unlike the
                // consent cases below.
                logger.w(LOG_TAG, "Unable to determine user ad id")
                Result.FAILURE
            }
            is Some -> when (gdprService.checkOptIn(shopper.t)) {
                is CheckOptInResult.AcceptedOptIn -> publish(shopper.t)
                is CheckOptInResult.AdIdChangedOptIn -> stop(ZalbetoStoppedReason.AD_ID_CHANGED)
                is CheckOptInResult.RevokedOptIn -> stop(ZalbetoStoppedReason.GDPR_PERMISSION_REVOKED)
                is CheckOptInResult.NoPermissions -> stop(ZalbetoStoppedReason.GDPR_PERMISSION_MISSING)
            }
        }
    }

    private fun publish(shopper: Shopper): Result {
        // EventPublisher moves its publish mark only on success, so a failed run sends the same
        // rows again next time.
        val sent = eventPublisher.publish(device, shopper)
        return when (sent) {
            is Try.Success -> Result.SUCCESS
            is Try.Failure -> {
                // The exception is handed to the logger, so its stack trace appears whenever WARN
                // is enabled.
                logger.w(LOG_TAG, "Failed to publish events of app ${config.appId()}", sent.exception)
                Result.FAILURE
            }
        }
    }

    private fun stop(reason: ZalbetoStoppedReason): Result {
        logger.i(LOG_TAG, "Not publishing events: $reason")
        // Listeners are told before the pause. JobsTest expects that opting out after start gives
        // exactly GDPR_PERMISSION_REVOKED, and that no job is left scheduled afterwards.
        callbacksService.notifyLifecycleListeners(reason)
        ZalbetoManager.pauseIfNeeded(context)
        // The run is reported as failed even though stopping was deliberate.
        return Result.FAILURE
    }
}
