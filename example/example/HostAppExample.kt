// The README's example, not a test: a host app's part, run under Robolectric (the Android host here)
// against the backend's replacement in stubs/. It prints what each call returned and what the
// backend received.
package example

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.TextView
import backend.BackendStub
import com.evernote.android.job.JobConfig
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobProxy
import com.evernote.android.job.util.JobCat
import com.evernote.android.job.v21.PlatformJobService
import com.google.common.util.concurrent.MoreExecutors
import com.zalbeto.android.core.R
import com.zalbeto.android.core.ZalbetoManager
import com.zalbeto.android.core.ZalbetoModule
import com.zalbeto.android.core.activities.PrivacyPolicyActivity
import com.zalbeto.android.core.model.ZalbetoLifecycleListener
import com.zalbeto.android.core.model.ZalbetoStoppedReason
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPausedAsyncTask

/**
 * Runs the SDK's public ZalbetoManager calls in turn against a local BackendStub and prints what
 * each returns. The SDK's keys go into the application's manifest meta-data, and the direct
 * executors make background tasks and job scheduling finish before the next print. JobManager's
 * singleton request list is the shared state: scheduled() lists it, and runScheduledJobs() runs
 * it. The order is register, permissions, allow, start and run jobs, then privacy policy, then
 * disallow, run jobs and stop, and last the bodies the backend kept.
 */
@RunWith(RobolectricTestRunner::class)
class HostAppExample {

    /**
     * The module asks only for fine location, and start and stop just print, so the output shows
     * when the SDK calls them.
     */
    private class ShelfModule : ZalbetoModule {
        override fun permissions() = listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        override fun start(ctx: Context) = println("  ShelfModule started")
        override fun stop(ctx: Context) = println("  ShelfModule stopped")
    }

    private val listener = object : ZalbetoLifecycleListener {
        override fun onUnexpectedStop(context: Context, reason: ZalbetoStoppedReason) = println("  listener: stopped, $reason")
    }

    /** Runs each job that is due, newest request first, as the job library's PlatformJobService does when Android starts it. */
    private fun runScheduledJobs() = JobManager.instance().allJobRequests.sortedByDescending { it.jobId }.forEach { request ->
        val job = JobProxy.Common(Robolectric.setupService(PlatformJobService::class.java), JobCat("Example"), request.jobId)
        // A null pending request means nothing runs, and "not due yet" is printed in place of a
        // result.
        val result = job.getPendingRequest(true, true)?.let { job.executeJobRequest(it, null) } ?: "not due yet"
        // Only the tag's last dotted part is printed, e.g. "x.y.SyncJob" prints as "SyncJob".
        println("  job ${request.tag.substringAfterLast('.')} -> $result")
    }

    /**
     * The names are sorted so the printed list doesn't follow JobManager's internal order.
     */
    private fun scheduled() = JobManager.instance().allJobRequests.map { it.tag.substringAfterLast('.') }.sorted()

    @Test
    fun run() = BackendStub().use { backend ->
        val app = RuntimeEnvironment.getApplication()
        // A Bundle is created when metaData is null, so the puts below aren't lost.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
        (info.metaData ?: Bundle().also { info.metaData = it }).apply {
            putString("com.zalbeto.android.apiKey", "example-key")
            putString("com.zalbeto.android.appId", "com.example.shop")
            // The SDK is pointed at the stub's loopback address and free port.
            putString("com.zalbeto.android.serverOverrideAddress", backend.address)
            putString("com.zalbeto.android.overrideGoogleAdId", "38400000-8cf0-11bd-b23e-10b96e40000d")
        }
        // The stub answers 404 to a config request for any app id with no config held.
        backend.putConfig("com.example.shop", """{"beaconsSendLimit": 50}""")
        // The SDK's background tasks and the job library's scheduling run in turn on this thread.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        JobConfig.setExecutorService(MoreExecutors.newDirectExecutorService())

        // The safe calls print "null" if registerModule returns null.
        println("registerModule -> ${ZalbetoManager.registerModule(app, ShelfModule())?.javaClass?.simpleName}")
        println("getPermissions -> ${ZalbetoManager.getPermissions(app).toList()}")
        ZalbetoManager.allowProcessingOfPersonalData(app)
        println("allowProcessingOfPersonalData -> scheduled ${scheduled()}")
        ZalbetoManager.start(app, listener)
        println("start -> scheduled ${scheduled()}")
        runScheduledJobs()
        println("checkProcessingOfPersonalDataAllowed -> ${ZalbetoManager.checkProcessingOfPersonalDataAllowed(app)}")

        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ZalbetoManager.showPrivacyPolicy(host)
        // nextStartedActivity is the intent that showPrivacyPolicy started from the host, so the
        // policy screen is built from it.
        val policy = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        println("showPrivacyPolicy -> ${policy.javaClass.simpleName}: " +
            policy.findViewById<TextView>(R.id.zalbeto_privacy_policy_text).text.lines().first())

        ZalbetoManager.disallowProcessingOfPersonalData(app)
        println("disallowProcessingOfPersonalData -> scheduled ${scheduled()}")
        runScheduledJobs()
        // Idling the main looper runs work posted there before processing is checked again.
        ShadowLooper.idleMainLooper()
        println("checkProcessingOfPersonalDataAllowed -> ${ZalbetoManager.checkProcessingOfPersonalDataAllowed(app)}")
        ZalbetoManager.stop(app)
        println("stop -> scheduled ${scheduled()}")

        // The stub keeps the bodies in the order they arrived, already gunzipped.
        println("backend received at privacy: ${backend.privacyRequests}")
        println("backend received at event: ${backend.events}")
    }
}
