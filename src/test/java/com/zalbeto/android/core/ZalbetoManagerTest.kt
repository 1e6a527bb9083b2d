/*
 * Drives ZalbetoManager through its public calls on the fresh host that SdkTestSupport sets up. It
 * checks only visible effects: job tags left in the job library, a module's counters, the stop
 * reasons the listener collected, permission requests Robolectric recorded, log output and the
 * database. Starting is expected to schedule the four core jobs and start modules once however
 * often it is repeated. Stopping is expected to cancel every job. Starts without valid consent are
 * refused with a reason, leaving only the privacy job scheduled.
 */
package com.zalbeto.android.core

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Looper
import android.util.Log
import com.evernote.android.job.JobConfig
import com.evernote.android.job.JobManager
import com.zalbeto.android.core.jobs.ConfigFetchJob
import com.zalbeto.android.core.jobs.EventPublishJob
import com.zalbeto.android.core.jobs.GarbageCollectorJob
import com.zalbeto.android.core.jobs.PrivacyRequestJob
import com.zalbeto.android.core.model.Clock
import com.zalbeto.android.core.model.GDPRQuestionResponse
import com.zalbeto.android.core.model.PrivacyOption
import com.zalbeto.android.core.model.Shopper
import com.zalbeto.android.core.model.ZalbetoConfiguration
import com.zalbeto.android.core.model.ZalbetoStoppedReason
import com.zalbeto.android.core.repositories.CoreDatabase
import com.zalbeto.android.core.repositories.GDPRRepository
import com.zalbeto.android.core.services.ZalbetoCallbacksService
import com.zalbeto.android.core.services.ZalbetoLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.UUID

class ZalbetoManagerTest : SdkTestSupport() {

    /**
     * Counts how often the manager starts and stops it; its one permission is what getPermissions
     * is expected to report.
     */
    private class CountingModule : ZalbetoModule {
        var started = 0
        var stopped = 0
        override fun permissions() = listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        override fun start(ctx: Context) { started++ }
        override fun stop(ctx: Context) { stopped++ }
    }

    private val module = CountingModule()
    /**
     * Sorted to match scheduledTags, which sorts as well.
     */
    private val runningJobs = listOf(ConfigFetchJob.TAG, EventPublishJob.TAG, GarbageCollectorJob.TAG, PrivacyRequestJob.TAG).sorted()

    @Test
    fun startSchedulesTheCoreJobsAtTheirIntervalsAndStartsModulesOnce() {
        // Set before any SDK call. 1800 seconds is expected to give an interval of 1_800_000 ms,
        // while the garbage collector keeps 3_600_000 ms, one hour.
        setMetaData("eventSendInterval" to 1800)
        ZalbetoManager.registerModule(ctx, module)
        ZalbetoManager.allowProcessingOfPersonalData(ctx)

        ZalbetoManager.start(ctx, listener)
        assertEquals(runningJobs, scheduledTags())
        assertEquals(1, module.started)
        assertEquals(listOf(1_800_000L), JobManager.instance().getAllJobRequestsForTag(EventPublishJob.TAG).map { it.intervalMs })
        assertEquals(listOf(3_600_000L), JobManager.instance().getAllJobRequestsForTag(GarbageCollectorJob.TAG).map { it.intervalMs })

        // A second start, here without a listener, changes neither the jobs nor the module count.
        ZalbetoManager.start(ctx)
        assertEquals(runningJobs, scheduledTags())
        assertEquals(1, module.started)
    }

    @Test
    fun stopCancelsTheJobsAndStopsModulesAndAStartAfterItStartsAgain() {
        ZalbetoManager.registerModule(ctx, module)
        ZalbetoManager.allowProcessingOfPersonalData(ctx)
        ZalbetoManager.start(ctx)

        ZalbetoManager.stop(ctx)
        assertEquals(emptyList<String>(), scheduledTags())
        assertEquals(1, module.stopped)

        // After a stop, start works again: the jobs return and the module count reaches 2.
        ZalbetoManager.start(ctx)
        assertEquals(runningJobs, scheduledTags())
        assertEquals(2, module.started)
    }

    @Test
    fun startIsRefusedWithoutConsentOfTheCurrentShopper() {
        ZalbetoManager.registerModule(ctx, module)
        // With no consent stored, this start is expected to be refused with
        // GDPR_PERMISSION_MISSING, the first reason asserted below.
        ZalbetoManager.start(ctx, listener)

        // Revoking consent and starting again gives the second reason, GDPR_PERMISSION_REVOKED.
        ZalbetoManager.disallowProcessingOfPersonalData(ctx)
        ZalbetoManager.start(ctx)

        // A consent row for the hash of a random id, not the current shopper's. The next start is
        // still expected to be refused, with AD_ID_CHANGED, and consent to stay disallowed.
        GDPRRepository(CoreDatabase.getInstance(ctx)).save(
            GDPRQuestionResponse(-1, Shopper.hash(UUID.randomUUID().toString()), Clock.now(), PrivacyOption.GDPROptIn, true), Long::class)
        ZalbetoManager.start(ctx)
        // Stop reasons are delivered through the main looper, so they reach stops only after it
        // runs.
        idleMainLooper()

        assertEquals(listOf(ZalbetoStoppedReason.GDPR_PERMISSION_MISSING, ZalbetoStoppedReason.GDPR_PERMISSION_REVOKED,
            ZalbetoStoppedReason.AD_ID_CHANGED), stops)
        assertFalse(ZalbetoManager.checkProcessingOfPersonalDataAllowed(ctx))
        // After the three refusals only PrivacyRequestJob is scheduled, and no module was ever
        // started.
        assertEquals(listOf(PrivacyRequestJob.TAG), scheduledTags())
        assertEquals(0, module.started)
    }

    @Test
    fun permissionsOfTheRegisteredModulesAreCheckedAndRequested() {
        ZalbetoManager.registerModule(ctx, module)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), ZalbetoManager.getPermissions(ctx).toList())
        // Robolectric grants no permission by default, so this check fails until the grant below.
        assertFalse(ZalbetoManager.checkPermissions(ctx))

        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertTrue(ZalbetoManager.checkPermissions(ctx))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // 7 is any request code; the test checks only that it reaches the activity's permission
        // request unchanged.
        ZalbetoManager.requestPermissions(activity, 7)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(7, request.requestCode)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
    }

    @Test
    fun theLifecycleListenerHearsStopsOnTheMainThreadUntilRemoved() {
        val threads = mutableListOf<Looper?>()
        ZalbetoManager.requestLifecycleUpdates(ctx, object : com.zalbeto.android.core.model.ZalbetoLifecycleListener {
            override fun onUnexpectedStop(context: Context, reason: ZalbetoStoppedReason) {
                threads.add(Looper.myLooper())
            }
        })
        val callbacks = ZalbetoCallbacksService(ctx, ZalbetoLogger(ZalbetoConfiguration(ctx)))
        // The notification comes from another thread, and join waits for it; the call is still
        // expected on the main looper once that looper is idled.
        Thread { callbacks.notifyLifecycleListeners(ZalbetoStoppedReason.AD_ID_CHANGED) }.apply { start(); join() }
        idleMainLooper()
        assertEquals(listOf(Looper.getMainLooper()), threads)

        // After removal a further notification reaches no one, so the count stays at 1.
        ZalbetoManager.removeLifecycleUpdates(ctx)
        callbacks.notifyLifecycleListeners(ZalbetoStoppedReason.AD_ID_CHANGED)
        idleMainLooper()
        assertEquals(1, threads.size)
    }

    @Test
    fun theLogLevelIsStoredAndOnlyMessagesAtOrAboveItAreWritten() {
        // WARN is expected to be persisted: a configuration built afterwards reads it back, and
        // the job library's logcat output is off.
        ZalbetoManager.setLogLevel(ctx, LogLevel.WARN)
        val config = ZalbetoConfiguration(ctx)
        assertEquals(LogLevel.WARN, config.logLevel())
        assertFalse(JobConfig.isLogcatEnabled())

        val logger = ZalbetoLogger(config)
        // Only the warning reaches ShadowLog; the info message is below WARN and dropped.
        logger.i("LevelTest", "info")
        logger.w("LevelTest", "warning")
        assertEquals(listOf(Log.WARN), ShadowLog.getLogsForTag("LevelTest").map { it.type })

        ZalbetoManager.setLogLevel(ctx, LogLevel.DEBUG)
        // At DEBUG the job library logs to logcat again.
        assertTrue(JobConfig.isLogcatEnabled())
    }

    @Test
    fun clearDataDeletesTheStoredEventData() {
        // One row of each kind is stored, then clearData must leave all four lists empty.
        storeEventData(Clock.now())
        ZalbetoManager.clearData(ctx)
        assertEquals(List(4) { emptyList<Long>() }, storedEventTimes())
    }
}
