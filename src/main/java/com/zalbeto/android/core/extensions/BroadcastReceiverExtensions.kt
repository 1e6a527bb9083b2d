package com.zalbeto.android.core.extensions

import android.content.BroadcastReceiver
import android.os.Process

import com.zalbeto.android.core.services.ZalbetoLogger

/**
 * Asynchronously receive broadcasts.
 *
 * Requests an extended amount of time for receiving the broadcast asynchronously. From the Android docs:
 *
 * > Mark this BroadcastReceiver as running asynchronously: that is, it will return from its onReceive(Context, Intent) method before
 * > it is complete, and thus has more time to process any work it wants to do.
 * > For example, if you would like to use a Handler to do work later, or post work to a hander in another thread, you can use this method to
 * > build a PendingResult that can be placed in a Message that is delivered to a Handler later. Note that this can only be used with an ordered
 * > broadcast.
 */
fun BroadcastReceiver.asyncReceive(logger: ZalbetoLogger, block: (BroadcastReceiver.PendingResult) -> Unit) {
    // goAsync must be called before onReceive returns, so it runs here on the receiving thread.
    val pendingResult = goAsync()

    val asyncAction = Runnable {
        try {
            // Lowers only the new worker thread's priority, not the receiver's thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            block(pendingResult)
        } catch (t: Throwable) {
            logger.e(javaClass.simpleName, "Error processing broadcast in background thread", t)
        } finally {
            // Runs even after block throws, so the system is never left waiting on this broadcast.
            pendingResult.finish()
        }
    }

    // Run the action on a separate thread so "onReceive" can return
    Thread(asyncAction).start()
}

/**
 * Safely processes a broadcast and catches any possible throwables produced by the "block".
 *
 * This method does not assume the broadcast receiver needs more than 10 seconds to run.
 */
fun BroadcastReceiver.safeReceive(logger: ZalbetoLogger, block: () -> Unit) {
    try {
        // Runs synchronously; errors are logged and not rethrown, so onReceive never fails because
        // of block.
        block()
    } catch (t: Throwable) {
        logger.e(javaClass.simpleName, "Error processing broadcast", t)
    }
}
