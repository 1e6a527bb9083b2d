/*
 * Provides a process-wide manager that is built lazily from a Context by the companion's
 * SynchronizedLazyBuilder base and exposed mostly through static entry points. Each static method
 * fetches the instance with getInstance, runs the work on the calling thread or in the background
 * through doAsync, logs any Throwable and falls back to a default value. Instance methods
 * coordinate the state holder, GDPR service, job service, modules service and callbacks service.
 * Starting first records START_CALLED in the state and then checks the shopper's opt-in before any
 * jobs or modules run. Pausing and stopping cancel the same work and differ only in the action
 * recorded.
 */
package com.zalbeto.android.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.Log
import com.zalbeto.android.core.activities.PrivacyPolicyActivity
import com.zalbeto.android.core.extensions.doAsync
import com.zalbeto.android.core.extensions.doOnMainThread
import com.zalbeto.android.core.extensions.isPermissionGranted
import com.zalbeto.android.core.model.Clock
import com.zalbeto.android.core.model.ZalbetoConfiguration
import com.zalbeto.android.core.model.ZalbetoLifecycleListener
import com.zalbeto.android.core.model.ZalbetoStoppedReason
import com.zalbeto.android.core.model.GDPRQuestionResponse
import com.zalbeto.android.core.model.PrivacyOption
import com.zalbeto.android.core.model.SdkAction
import com.zalbeto.android.core.model.Shopper
import com.zalbeto.android.core.services.CheckOptInResult
import com.zalbeto.android.core.services.ZalbetoCallbacksService
import com.zalbeto.android.core.services.ZalbetoLogger
import com.zalbeto.android.core.services.ZalbetoManagerBuilder
import com.zalbeto.android.core.services.ZalbetoModulesContextService
import com.zalbeto.android.core.services.ZalbetoStateHolder
import com.zalbeto.android.core.services.GDPRComplianceService
import com.zalbeto.android.core.services.JobService
import com.zalbeto.android.core.services.RepoService
import com.zalbeto.android.core.services.SynchronizedLazyBuilder
import arrow.core.None
import arrow.core.Some
import com.evernote.android.job.util.JobCat

/**
 * This is the main component of the Zalbeto SDK. It is responsible for initializing and providing access to all Zalbeto
 * services under the hood.
 *
 * For details on how to configure Zalbeto SDK, see [ZalbetoConfiguration].
 *
 * In order to access most of the Zalbeto functions, you need a reference to [ZalbetoManager] instance, only then you
 * can start/stop Zalbeto or handle privacy requirements like GDPR.
 *
 * Manager is singleton, so you can access it from every point you want after it has been initialized.
 *
 * Every call to the manager requires only Context (for obtaining the instance and resources),
 * so you can invoke methods on manager from anywhere (remembering context though).
 */
class ZalbetoManager internal constructor(private val config: ZalbetoConfiguration,
                                         private val logger: ZalbetoLogger,
                                         private val state: ZalbetoStateHolder,
                                         private val gdprService: GDPRComplianceService,
                                         private val repoService: RepoService,
                                         private val modulesService: ZalbetoModulesContextService,
                                         private val callbacksService: ZalbetoCallbacksService,
                                         private val jobService: JobService) {

    /**
     * The builder function passed to the base class creates the single instance from the given
     * Context, and every static method below reaches it only through getInstance.
     */
    companion object: SynchronizedLazyBuilder<ZalbetoManager, Context>(ZalbetoManagerBuilder::buildFromAppCtx) {
        private val TAG: String = "ZalbetoManager"
        init {
            //Turn off JobCat logcat output
            JobCat.setLogcatEnabled(false)
        }

        /**
         * Returns at once, because the GDPR opt-in is saved and synchronized in the background.
         */
        @JvmStatic fun allowProcessingOfPersonalData(ctx: Context) {
            doAsyncWithInstance(ctx, "Failed to handle GDPR OptIn") { it.allowProcessingOfPersonalData() }
        }
        /**
         * If the instance or module lookup throws, this returns false. If the modules declare no
         * permissions, all() over the empty array returns true.
         */
        @JvmStatic fun checkPermissions(ctx: Context) : Boolean = doWithInstance(ctx, "Failed to check permissions", false) {
            val permissions = it.getPermissions()
            it.logger.i(TAG, "Checking permissions ${permissions.joinToString()}")
            return@doWithInstance permissions.all { p -> isPermissionGranted(ctx, p) }
        }
        /**
         * The check runs in the background and the result is handed to the listener on the main
         * thread. If getInstance throws, only the error is logged and the listener is never
         * called.
         */
        @JvmStatic fun checkProcessingOfPersonalDataAllowed(ctx: Context, resultListener: ZalbetoResultListener<Boolean>) {
             doAsyncWithInstance(ctx, "Failed to check permissions for processing of personal data", {
                 it.logger.i(TAG, "Checking permissions for processing of personal data")
                 val result = it.checkProcessingOfPersonalDataAllowed()
                 doOnMainThread(it.logger, "Failed to run listener for processing of personal data") {  resultListener.onReady(result) }
             })
        }
        /**
         * The blocking variant runs the repository and GDPR lookups on the caller's thread and
         * returns false on any failure.
         */
        @JvmStatic fun checkProcessingOfPersonalDataAllowed(ctx: Context) : Boolean =
            doWithInstance(ctx, "Failed to check permissions for processing of personal data", false) {
                it.logger.i(TAG, "Checking permissions for processing of personal data")
                return@doWithInstance it.checkProcessingOfPersonalDataAllowed()
            }
        /**
         * Runs in the background, so user data may still exist when this returns.
         */
        @JvmStatic fun clearData(ctx: Context) {
            doAsyncWithInstance(ctx, "Failed to clear user data") {
                it.logger.i(TAG, "Deleting used data")
                it.clearData()
            }
        }

        /**
         * Saves and synchronizes the opt-out in the background; this path does not stop jobs by
         * itself.
         */
        @JvmStatic fun disallowProcessingOfPersonalData(ctx: Context) {
            doAsyncWithInstance(ctx, "Failed to handle GDPR OptOut. Attempting to abort all activity") {
                it.disallowProcessingOfPersonalData()
            }
        }
        /**
         * On failure this returns an empty array instead of throwing.
         */
        @JvmStatic fun getPermissions(ctx: Context) : Array<String> = doWithInstance(ctx, "Failed to get permissions", arrayOf<String>()) { it.getPermissions() }
        internal fun pauseIfNeeded(ctx: Context) {
            doWithInstance(ctx, "Failed to restart if needed", Unit) {
                it.pauseIfNeeded()
            }
        }
        /**
         * Returns the same manager so calls can be chained, or null if registration threw.
         */
        @JvmStatic fun registerModule(ctx: Context, module: ZalbetoModule) : ZalbetoManager? =
            doWithInstance<ZalbetoManager?>(ctx, "Failed to register module", null) {
                it.logger.i(TAG, "Registering module ${module}")
                return@doWithInstance it.registerModule(module)
            }
        @JvmStatic fun removeLifecycleUpdates(ctx: Context) {
            doWithInstance(ctx, "Failed to remove lifecycle listener", Unit) {
                it.logger.i(TAG, "Removing lifecycle listener")
                it.removeLifecycleUpdates()
            }
        }
        @JvmStatic fun requestLifecycleUpdates(ctx: Context, listener: ZalbetoLifecycleListener) {
            doWithInstance(ctx, "Failed to set lifecycle listener", Unit) {
                it.logger.i(TAG, "Setting lifecycle listener")
                it.requestLifecycleUpdates(listener)
            }
        }

        /**
         * The permission list comes from the static getPermissions, which returns an empty array
         * on failure, so the system request still goes out with no permissions.
         */
        @JvmStatic fun requestPermissions(activity: Activity, requestCode: Int) {
            doWithInstance(activity, "Failed to request permissions", Unit) {
                val permissions = getPermissions(activity)
                it.logger.i(TAG, "Requesting permissions: ${permissions.joinToString()}")
                ActivityCompat.requestPermissions(activity, permissions, requestCode)
            }
        }
        internal fun restartIfNeeded(ctx: Context) {
            doWithInstance(ctx, "Failed to restart if needed", Unit) {
                it.restartIfNeeded()
            }
        }

        @JvmStatic fun setLogLevel(ctx: Context, level: LogLevel) {
            doWithInstance(ctx, "Failed to set log level ${level}", Unit) {
                it.logger.i(TAG, "Setting log level to ${level}")
                it.setLogLevel(level)
            }
        }
        /**
         * Not wrapped in doWithInstance, so any failure to start the activity reaches the caller.
         * FLAG_ACTIVITY_NEW_TASK is added because starting an activity from a non-Activity context
         * needs it.
         */
        @JvmStatic fun showPrivacyPolicy(ctx: Context) {
            val intent = Intent(ctx, PrivacyPolicyActivity::class.java)
            if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ContextCompat.startActivity(ctx, intent, null)
        }

        @JvmStatic fun start(ctx: Context) {
            doAsyncWithInstance(ctx, "Failed to start Zalbeto") {
                it.logger.i(TAG, "Starting Zalbeto")
                it.start()
            }
        }

        @JvmStatic fun start(ctx: Context, listener: ZalbetoLifecycleListener) {
            doAsyncWithInstance(ctx, "Failed to start Zalbeto") {
                it.logger.i(TAG, "Starting Zalbeto")

                //Register the listener before starting so it is notified about the start outcome
                it.requestLifecycleUpdates(listener)
                it.start()
            }
        }
        @JvmStatic fun stop(ctx: Context) {
            doAsyncWithInstance(ctx, "Failed to stop Zalbeto") {
                it.logger.i(TAG, "Stopping Zalbeto")
                it.stop()
            }
        }
        /**
         * getInstance runs synchronously on the caller's thread inside doWithInstance, and only
         * the action is handed to doAsync along with the instance logger and the same error
         * message.
         */
        private fun doAsyncWithInstance(ctx: Context, errorMsg: String, action: (ZalbetoManager) -> Unit) {
            doWithInstance(ctx, errorMsg, Unit) { ins ->
                doAsync(ins.logger, errorMsg) { action(ins) }
            }
        }
        /**
         * Failures are logged with android.util.Log rather than the instance logger, because
         * getInstance itself may be the call that failed.
         */
        private fun <A> doWithInstance(ctx: Context, errorMsg: String, default: A, action: (ZalbetoManager) -> A) : A = try {
            action(getInstance(ctx))
        }
        catch(t: Throwable) {
            //Any failure is logged and the default value is returned
            Log.e(TAG, errorMsg, t)
            default
        }
    }
    /**
     * Cancels modules and jobs like stop but records JOBS_STOPPED rather than STOP_CALLED.
     */
    private fun pause() {
        logger.i(TAG, "Pausing Zalbeto")
        stopJobs()
        state.handleAction(SdkAction.JOBS_STOPPED)
    }
    /**
     * Pauses only when the state reports running, so calling it twice cancels the work once.
     */
    internal fun pauseIfNeeded() {
        if(state.isRunning) {
            pause()
        }
    }

    /**
     * Re-runs start only if the state is marked started; start then records START_CALLED again and
     * repeats the opt-in check.
     */
    internal fun restartIfNeeded() {
        if(state.isStarted) {
            start()
        }
    }
    /**
     * Privacy jobs are created before the response is stored, then the saved choice is
     * synchronized for the same shopper. Without a shopper nothing is saved and the SDK is paused
     * if running.
     */
    private fun requestPrivacy(option: PrivacyOption, now: Long) {
        withShopper {shopper ->
            //Store the privacy choice locally, then synchronize it
            jobService.createPrivacyJobs()
            gdprService.savePrivacy(GDPRQuestionResponse(-1, shopper.adIdHash(), now, option, false))
            gdprService.synchronizePrivacy(shopper)
        }
    }

    /**
     * Module work is stopped before the scheduled jobs are cancelled.
     */
    private fun stopJobs() {
        modulesService.stopAllWithCtx()
        jobService.cancelAllJobs()
    }

    /**
     * Runs the action only when the repository yields a shopper. For None it logs a warning and
     * pauses any running work instead.
     */
    private fun withShopper(action: (Shopper) -> Unit) {
        val shopper = repoService.shopper()
        when(shopper) {
            is None -> {
                logger.w(TAG, "Unable to determine user ad id")
                pauseIfNeeded()
            }
            is Some -> action(shopper.t)
        }
    }

    fun allowProcessingOfPersonalData() { requestPrivacy(PrivacyOption.GDPROptIn, Clock.now()) }

    /**
     * Only an AcceptedOptIn result counts as allowed. A missing shopper and every other result,
     * including a changed ad id, give false.
     */
    fun checkProcessingOfPersonalDataAllowed() : Boolean {
        val shopper = repoService.shopper()
        return when(shopper) {
            is None -> false
            is Some -> when(gdprService.checkOptIn(shopper.t)) {
                is CheckOptInResult.AcceptedOptIn -> true
                else -> false
            }
        }
    }

    fun clearData() { repoService.deleteAllUserData() }

    fun disallowProcessingOfPersonalData() { requestPrivacy(PrivacyOption.GDPROptOut, Clock.now()) }

    /**
     * Permissions are collected from the modules that addFromClasspathIfEmpty returns and copied
     * into an array for the Android permission APIs.
     */
    fun getPermissions(): Array<String> = modulesService.addFromClasspathIfEmpty().permissions().toTypedArray()

    /**
     * apply returns this manager so registration calls can be chained.
     */
    fun registerModule(module: ZalbetoModule) = apply { modulesService.addModule(module) }

    fun removeLifecycleUpdates() { callbacksService.removeLifecycleListener() }

    fun requestLifecycleUpdates(listener: ZalbetoLifecycleListener) { callbacksService.setLifecycleListener(listener) }

    /**
     * JobCat logcat output is enabled only at DEBUG and disabled at every other level, which
     * overrides the setting made in the companion's init.
     */
    fun setLogLevel(level: LogLevel) {
        if(level == LogLevel.DEBUG) {JobCat.setLogcatEnabled(true) }
        else { JobCat.setLogcatEnabled(false) }
        config.setLogLevel(level)
    }

    /**
     * START_CALLED is recorded before the shopper and opt-in checks, so the state changes even
     * when the SDK does not end up running.
     */
    fun start() {
        state.handleAction(SdkAction.START_CALLED)
        withShopper { shopper ->
            val result = gdprService.checkOptIn(shopper)
            when(result) {
                is CheckOptInResult.AcceptedOptIn -> {
                    //Security check for starting Zalbeto
                    if (state.isStarted) {
                        // Order matters here: privacy and core jobs are scheduled, modules started
                        // and privacy synchronized before JOBS_STARTED is recorded.
                        jobService.createPrivacyJobs()
                        jobService.startCoreJobs()
                        modulesService.startModules()
                        gdprService.synchronizePrivacy(shopper)
                        state.handleAction(SdkAction.JOBS_STARTED)
                    } else {
                        logger.i(TAG, "Already started")
                    }
                }
                is CheckOptInResult.AdIdChangedOptIn -> callbacksService.notifyLifecycleListeners(ZalbetoStoppedReason.AD_ID_CHANGED)
                is CheckOptInResult.RevokedOptIn -> callbacksService.notifyLifecycleListeners(ZalbetoStoppedReason.GDPR_PERMISSION_REVOKED)
                is CheckOptInResult.NoPermissions -> callbacksService.notifyLifecycleListeners(ZalbetoStoppedReason.GDPR_PERMISSION_MISSING)
                else -> Log.w(TAG, "Unable to start. When checking for GDPR permissions the result was: ${result}")
            }
        }
    }

    /**
     * Work is cancelled before STOP_CALLED is recorded, so the state never shows stopped while
     * jobs are still scheduled by this call.
     */
    fun stop() {
        stopJobs()
        state.handleAction(SdkAction.STOP_CALLED)
    }
}
