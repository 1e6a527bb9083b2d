/*
 * Base for the SDK's Robolectric tests. Before each test it clears the cached singletons of
 * ZalbetoManager, CoreDatabase and JobManager through reflection, and makes the job library's
 * executor and AsyncTask run work inline. It then writes meta-data that points the SDK at a local
 * BackendStub with fixed app and ad ids. Subclasses store event data through the repositories,
 * start the SDK after consent and run scheduled jobs by tag. They then read results back from the
 * job library, the database and the stub. storedEventTimes returns up to 100 of the oldest rows
 * per kind, in the order storeEventData writes them, so an empty store gives four empty lists.
 */
package com.zalbeto.android.core

import android.app.Application
import android.content.Context
import android.os.Bundle
import backend.BackendStub
import com.evernote.android.job.Job
import com.evernote.android.job.JobConfig
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobProxy
import com.evernote.android.job.util.JobCat
import com.evernote.android.job.v21.PlatformJobService
import com.google.common.util.concurrent.MoreExecutors
import com.zalbeto.android.core.model.ZalbetoLifecycleListener
import com.zalbeto.android.core.model.ZalbetoStoppedReason
import com.zalbeto.android.core.model.BeaconEntity
import com.zalbeto.android.core.model.DateTime
import com.zalbeto.android.core.model.DealAction
import com.zalbeto.android.core.model.DealActionEnum
import com.zalbeto.android.core.model.Gateway
import com.zalbeto.android.core.model.Location
import com.zalbeto.android.core.repositories.BeaconRepository
import com.zalbeto.android.core.repositories.CoreDatabase
import com.zalbeto.android.core.repositories.DealActionRepository
import com.zalbeto.android.core.repositories.GatewayRepository
import com.zalbeto.android.core.repositories.LocationRepository
import com.zalbeto.android.core.model.ZalbetoConfiguration
import com.zalbeto.android.core.services.SynchronizedLazyBuilder
import com.zalbeto.android.core.services.ZalbetoCallbacksService
import com.zalbeto.android.core.services.ZalbetoLogger
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.util.UUID

/**
 * A host app under Robolectric: its meta-data points the SDK at the backend's replacement, and the
 * SDK's background tasks and the job library's scheduling run on the calling thread.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTestSupport {

    /**
     * JUnit makes a new test instance per test method, so each test gets its own server on a free
     * port, closed in tearDownHost.
     */
    protected val backend = BackendStub()
    protected lateinit var ctx: Application
    protected val stops = mutableListOf<ZalbetoStoppedReason>()
    /**
     * Handed to ZalbetoManager.start by consentAndStart and by subclasses. Each unexpected stop is
     * appended, so a test can compare the whole sequence of reasons.
     */
    protected val listener = object : ZalbetoLifecycleListener {
        override fun onUnexpectedStop(context: Context, reason: ZalbetoStoppedReason) {
            stops.add(reason)
        }
    }

    @Before
    fun setUpHost() {
        // Each test gets a new Application, so the process-wide singletons start anew.
        val instance = SynchronizedLazyBuilder::class.java.getDeclaredField("instance").apply { isAccessible = true }
        // The field is declared on SynchronizedLazyBuilder and set on both companions, so both
        // inherit it and one Field clears both. Without this, a test would get a manager or
        // database holding the previous test's Application.
        instance.set(ZalbetoManager.Companion, null)
        instance.set(CoreDatabase.Companion, null)
        // The target is null because JobManager keeps its instance in a static field. Left set, a
        // test would see the jobs scheduled by the one before.
        JobManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // A direct executor lets tests assert on scheduled requests right after a call, without
        // waiting.
        JobConfig.setExecutorService(MoreExecutors.newDirectExecutorService())
        // AsyncTask work runs in the calling thread too, so SDK work started that way has run when
        // the call returns.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }

        ctx = RuntimeEnvironment.getApplication()
        // This runs before any test body, because the SDK reads these values when it is first
        // called.
        setMetaData(
            "apiKey" to "test-key",
            "appId" to APP_ID,
            "serverOverrideAddress" to backend.address,
            "overrideGoogleAdId" to AD_ID
        )
        // A service built here reaches the same listener registration that ZalbetoManager uses, as
        // the lifecycle test in ZalbetoManagerTest shows. Clearing it starts each test with no
        // listener.
        ZalbetoCallbacksService(ctx, ZalbetoLogger(ZalbetoConfiguration(ctx))).removeLifecycleListener()
    }

    @After
    fun tearDownHost() = backend.close()

    /** Sets the host app's meta-data, as Android reads it from a manifest; before the SDK's first call. */
    protected fun setMetaData(vararg entries: Pair<String, Any>) {
        // The mutable PackageInfo is the one Robolectric hands out, so later reads of the
        // application info see these entries.
        val info = shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName).applicationInfo!!
        // metaData stays null until something is put, so a Bundle is attached on first use, and
        // later calls add to it.
        val metaData = info.metaData ?: Bundle().also { info.metaData = it }
        // Int values are put as ints, as a manifest integer would be, and anything else as its
        // string. For example, "appId" becomes com.zalbeto.android.appId = com.example.shop.
        entries.forEach { (key, value) ->
            when (value) {
                is Int -> metaData.putInt("com.zalbeto.android.$key", value)
                else -> metaData.putString("com.zalbeto.android.$key", value.toString())
            }
        }
    }

    /**
     * Not cached here: each call goes through CoreDatabase.getInstance, whose singleton setUpHost
     * cleared.
     */
    private fun db() = CoreDatabase.getInstance(ctx)

    /** Stores one gateway, beacon, deal action and location seen at this time. */
    protected fun storeEventData(at: DateTime) {
        // One row of each of the four kinds, all stamped with the same time, so storedEventTimes
        // shows which kinds a later call removed.
        GatewayRepository(db()).saveAll(listOf(Gateway(at, "00:11:22:33:44:55", "shop-wifi", 3.0, true)))
        BeaconRepository(db()).saveAll(listOf(BeaconEntity(at, at, UUID.randomUUID(), 1, 2, "door", "66:77:88:99:aa:bb", 1.5, -60)))
        DealActionRepository(db()).saveAll(listOf(DealAction(UUID.randomUUID(), DealAction.generateActionId(), at, DealActionEnum.OPENED)))
        LocationRepository(db()).saveAll(listOf(Location(at, 52.2, 21.0, 10.0)))
    }

    /** The times of the stored event data, one list per kind. */
    protected fun storedEventTimes(): List<List<DateTime>> = listOf(
        GatewayRepository(db()).findOldest(100).map { it.visibleAt },
        BeaconRepository(db()).findOldest(100).map { it.startedAt },
        DealActionRepository(db()).findOldest(100).map { it.startedAt },
        LocationRepository(db()).findOldest(100).map { it.startedAt })

    /**
     * Consent comes first; ZalbetoManagerTest expects a start without it to be refused with
     * GDPR_PERMISSION_MISSING.
     */
    protected fun consentAndStart() {
        ZalbetoManager.allowProcessingOfPersonalData(ctx)
        ZalbetoManager.start(ctx, listener)
    }

    /**
     * Runs what was posted to the main thread, such as lifecycle callbacks, which stay queued
     * under Robolectric's paused looper until then.
     */
    protected fun idleMainLooper() = ShadowLooper.idleMainLooper()

    /**
     * Sorted so the result can be compared with a sorted list whatever the scheduling order; a tag
     * scheduled twice shows twice.
     */
    protected fun scheduledTags(): List<String> = JobManager.instance().allJobRequests.map { it.tag }.sorted()

    /**
     * Runs the pending request of this tag as the job library's PlatformJobService does.
     */
    protected fun runJob(tag: String): Job.Result {
        // single() throws unless exactly one request carries the tag, so a missing or duplicated
        // job fails the test here.
        val request = JobManager.instance().getAllJobRequestsForTag(tag).single()
        val service = Robolectric.setupService(PlatformJobService::class.java)
        val common = JobProxy.Common(service, JobCat("SdkTest"), request.jobId)
        // The !! fails the test when the library reports no pending request for that job id. The
        // job's own Job.Result is returned to the caller.
        return common.executeJobRequest(common.getPendingRequest(true, true)!!, null)
    }

    /** The job library runs a periodic job again only two seconds after it finished. */
    protected fun runJobAgain(tag: String): Job.Result {
        // Sleeping just past two seconds makes the request due again, at the cost of over two
        // seconds per call.
        Thread.sleep(2_100)
        return runJob(tag)
    }

    companion object {
        /**
         * The appId meta-data, so it is also the key that BackendStub.putConfig must use for the
         * SDK's config lookup.
         */
        const val APP_ID = "com.example.shop"
        /**
         * Handed to the SDK as the overrideGoogleAdId meta-data.
         */
        const val AD_ID = "38400000-8cf0-11bd-b23e-10b96e40000d"
    }
}
