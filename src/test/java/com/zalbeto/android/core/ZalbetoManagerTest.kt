package com.zalbeto.android.core

import android.content.Context
import com.zalbeto.android.core.jobs.ConfigFetchJob
import com.zalbeto.android.core.jobs.EventPublishJob
import com.zalbeto.android.core.jobs.GarbageCollectorJob
import com.zalbeto.android.core.jobs.PrivacyRequestJob
import org.junit.Assert.assertEquals
import org.junit.Test

class ZalbetoManagerTest : SdkTestSupport() {

    private class CountingModule : ZalbetoModule {
        var started = 0
        var stopped = 0
        override fun permissions() = listOf(android.Manifest.permission.ACCESS_FINE_LOCATION)
        override fun start(ctx: Context) { started++ }
        override fun stop(ctx: Context) { stopped++ }
    }

    private val coreJobs = listOf(ConfigFetchJob.TAG, EventPublishJob.TAG, GarbageCollectorJob.TAG, PrivacyRequestJob.TAG).sorted()

    @Test
    fun startSchedulesCoreJobsAndStartsModulesOnce() {
        val module = CountingModule()
        ZalbetoManager.registerModule(ctx, module)
        ZalbetoManager.allowProcessingOfPersonalData(ctx)

        ZalbetoManager.start(ctx, listener)
        assertEquals(coreJobs, scheduledTags())
        assertEquals(1, module.started)

        ZalbetoManager.start(ctx)
        assertEquals(coreJobs, scheduledTags())
        assertEquals(1, module.started)
    }
}
