/*
 * Keeps the registered modules in a copy-on-write list, so startAll and stopAll iterate a snapshot
 * while another thread adds. A module added by hand suppresses the class-path lookup, which only
 * runs on an empty list. The lookup is synchronized against itself, not against add.
 */
package com.zalbeto.android.core.services

import android.content.Context
import com.zalbeto.android.core.ZalbetoModule
import java.util.ServiceLoader
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The modules the SDK starts and stops. A module on the class path is found through a
 * META-INF/services/com.zalbeto.android.core.ZalbetoModule entry of its own.
 */
class ZalbetoModulesService {

    private val modules = CopyOnWriteArrayList<ZalbetoModule>()

    val isEmpty: Boolean get() = modules.isEmpty()

    fun add(module: ZalbetoModule) {
        modules.add(module)
    }

    /**
     * Only when no module is registered; returns this so calls can be chained.
     */
    @Synchronized
    fun addFromClasspathIfEmpty(logger: ZalbetoLogger): ZalbetoModulesService {
        if (isEmpty) {
            // ServiceLoader instantiates each listed provider lazily as the loop advances, using
            // the class loader that loaded this class.
            ServiceLoader.load(ZalbetoModule::class.java, javaClass.classLoader).forEach {
                logger.i(TAG, "Found module $it on the class path")
                add(it)
            }
        }
        return this
    }

    /**
     * [FINE, COARSE] and [FINE] merge into [FINE, COARSE]; the first-seen order is kept.
     */
    fun permissions(): List<String> = modules.flatMap { it.permissions() }.distinct()

    /**
     * An exception from one module's start ends the loop, and the modules after it are not
     * started.
     */
    fun startAll(ctx: Context, logger: ZalbetoLogger) = modules.forEach {
        logger.d(TAG, "Starting module $it")
        it.start(ctx)
    }

    fun stopAll(ctx: Context, logger: ZalbetoLogger) = modules.forEach {
        logger.d(TAG, "Stopping module $it")
        it.stop(ctx)
    }

    companion object {
        private const val TAG = "ZalbetoModulesService"
    }
}
