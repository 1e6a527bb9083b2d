/*
 * Covers consent end to end against the test backend: storing an answer, PrivacyRequestJob sending
 * it, and what checkProcessingOfPersonalDataAllowed reports afterwards. It also checks a failed
 * send's retry settings.
 */
package com.zalbeto.android.core

import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.zalbeto.android.core.jobs.PrivacyRequestJob
import com.zalbeto.android.core.repositories.CoreDatabase
import com.zalbeto.android.core.repositories.GDPRRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ConsentTest : SdkTestSupport() {

    /**
     * orNull()!! throws when no answer is stored, so each test calls it only after
     * allowProcessingOfPersonalData.
     */
    private fun current() = GDPRRepository(CoreDatabase.getInstance(ctx)).findCurrent().orNull()!!

    @Test
    fun anOptInIsSentToTheBackendMarkedSyncedAndAllowsProcessing() {
        ZalbetoManager.allowProcessingOfPersonalData(ctx)
        // Storing an answer does not send it; the job must run first.
        assertFalse(current().synced)

        assertEquals(Job.Result.SUCCESS, runJob(PrivacyRequestJob.TAG))

        val sent = backend.privacyRequests.single()
        assertEquals("GDPROptIn", sent["option"].asString)
        assertEquals(AD_ID, sent["shopper"].asJsonObject["adId"].asString)
        assertTrue(current().synced)
        assertTrue(ZalbetoManager.checkProcessingOfPersonalDataAllowed(ctx))

        // The listener overload answers through the main looper, so the looper is idled before the
        // value is checked.
        var heard: Boolean? = null
        ZalbetoManager.checkProcessingOfPersonalDataAllowed(ctx, object : ZalbetoResultListener<Boolean> {
            override fun onReady(result: Boolean) { heard = result }
        })
        idleMainLooper()
        assertEquals(true, heard)
    }

    @Test
    fun anOptOutIsSentToTheBackendAndDisallowsProcessing() {
        ZalbetoManager.allowProcessingOfPersonalData(ctx)
        // Only the opt-out reaches the backend. The second schedule replaced the pending request,
        // and the send takes only the current answer.
        ZalbetoManager.disallowProcessingOfPersonalData(ctx)

        assertEquals(Job.Result.SUCCESS, runJob(PrivacyRequestJob.TAG))

        assertEquals("GDPROptOut", backend.privacyRequests.single()["option"].asString)
        assertTrue(current().synced)
        assertFalse(ZalbetoManager.checkProcessingOfPersonalDataAllowed(ctx))
    }

    @Test
    fun aFailedSendIsRescheduledAfterTheBackoffInterval() {
        // With the backend closed the send fails, so the job asks to be rescheduled and the answer
        // stays unsynced.
        backend.close()
        ZalbetoManager.allowProcessingOfPersonalData(ctx)

        assertEquals(Job.Result.RESCHEDULE, runJob(PrivacyRequestJob.TAG))

        assertFalse(current().synced)
        val retry = JobManager.instance().getAllJobRequestsForTag(PrivacyRequestJob.TAG).single()
        // Both the backoff interval and the one recorded failure are stored on the retried
        // request.
        assertEquals(60_000L, retry.backoffMs)
        assertEquals(1, retry.failureCount)
    }
}
