/*
 * Runs a callback on an AsyncTask background thread or posts it to the main looper, logging any
 * caught Throwable instead of rethrowing it. doAsync returns the task after it has started
 * executing. doOnMainThread returns the result of post, or false when posting threw. Errors thrown
 * later by the posted handler are not caught here.
 */
package com.zalbeto.android.core.extensions

import android.os.AsyncTask
import android.os.Handler
import android.os.Looper

import com.zalbeto.android.core.services.ZalbetoLogger

/**
 * Perform the given `handler` on a background thread.
 */
fun doAsync(logger: ZalbetoLogger, errorMsg: String = "Error while performing operations in the background", handler: () -> Unit): AsyncTask<Void, Void, Unit> {
    return object : AsyncTask<Void, Void, Unit>() {
        override fun doInBackground(vararg params: Void?) {
            try {
                handler()
            } catch (t: Throwable) {
                logger.e("AsyncTask", errorMsg, t)
            }
        }
    }.execute()
}

/**
 * Perform the given `handler` on the main thread.
 */

fun doOnMainThread(logger: ZalbetoLogger, errorMsg: String = "Error while performing operations on the main thread", handler: () -> Unit): Boolean {
    return try {
        Handler(Looper.getMainLooper()).post { handler() }
    } catch (t: Throwable) {
        logger.e("MainThreadTask", errorMsg, t)
        false
    }
}
