/*
 * Builds PrivacyRequestJob instances for the job scheduler when given their tag. Any other tag
 * yields null, so another creator can handle it.
 */
package com.zalbeto.android.core.jobs

import com.zalbeto.android.core.services.ZalbetoLogger
import com.zalbeto.android.core.services.GDPRComplianceService
import com.evernote.android.job.Job
import com.evernote.android.job.JobCreator

class PrivacyJobCreator(private val logger: ZalbetoLogger,
                        private val gdprService: GDPRComplianceService): JobCreator {

    override fun create(tag: String): Job? {
        return when (tag) {
            PrivacyRequestJob.TAG -> PrivacyRequestJob(logger, gdprService)
            else -> null
        }
    }
}
