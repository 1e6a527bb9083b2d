/*
 * One-off job that sends the shopper's current GDPR answer to the backend and retries until it is
 * sent. GDPRComplianceService.synchronizePrivacy schedules it with the shopper written into the
 * extras. The run rebuilds the shopper and asks the same service to send. RESCHEDULE then hands
 * the retry to the job library's linear backoff.
 */
package com.zalbeto.android.core.jobs

import arrow.core.Try
import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.kizitonwose.time.Interval
import com.kizitonwose.time.Second
import com.kizitonwose.time.seconds
import com.zalbeto.android.core.extensions.setExecutionWindow
import com.zalbeto.android.core.model.Shopper
import com.zalbeto.android.core.services.GDPRComplianceService
import com.zalbeto.android.core.services.ZalbetoLogger

class PrivacyRequestJob(
    private val logger: ZalbetoLogger,
    private val gdprService: GDPRComplianceService
) : Job() {

    companion object {
        private const val LOG_TAG = "PrivacyRequestJob"

        const val TAG = "com.zalbeto.android.core.job.PrivacyRequestJob"

        /**
         * Runs soon, with the shopper in its extras; a failed send is tried again after backoff.
         * A pending request is replaced, as only the current response is sent.
         */
        fun schedule(shopper: Shopper, backoff: Interval<Second>) {
            // The window opens after one second and closes after one backoff interval. The backoff
            // in milliseconds is the interval itself, which ConsentTest expects to be 60 000.
            JobRequest.Builder(TAG)
                .setExecutionWindow(1.seconds, backoff)
                .setBackoffCriteria(backoff.inMilliseconds.longValue, JobRequest.BackoffPolicy.LINEAR)
                .setExtras(shopper.toPersistableBundle())
                .setUpdateCurrent(true)
                .build()
                .scheduleAsync()
        }
    }

    override fun onRunJob(params: Params): Result {
        // The shopper comes from the extras, not from a new lookup, so the answer is sent for the
        // shopper who gave it.
        val shopper = Shopper.fromPersistableBundle(params.extras)
        return when (shopper) {
            is Try.Success -> if (gdprService.sendCurrentPrivacy(shopper.value)) {
                Result.SUCCESS
            } else {
                logger.w(LOG_TAG, "Failed to send the privacy request, trying again later")
                // A retry can succeed once the backend answers, so the job is rescheduled. A
                // missing shopper below gives FAILURE, since retrying cannot supply one.
                Result.RESCHEDULE
            }
            is Try.Failure -> {
                logger.e(LOG_TAG, "No shopper in the job's extras", shopper.exception)
                Result.FAILURE
            }
        }
    }
}
