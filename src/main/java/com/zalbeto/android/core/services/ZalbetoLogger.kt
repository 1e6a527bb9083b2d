/*
 * Each method compares its own level with the configured one by enum order, then passes the tag,
 * message and optional throwable to android.util.Log. With WARN configured, d and i write nothing
 * while w and e write. OFF is last, so it outranks every level.
 */
package com.zalbeto.android.core.services

import android.util.Log
import com.zalbeto.android.core.LogLevel
import com.zalbeto.android.core.model.ZalbetoConfiguration

/**
 * Writes to the Android log only at or above the level stored in the configuration, which is read
 * on every call so a new level takes effect at once.
 */
class ZalbetoLogger(private val config: ZalbetoConfiguration) {

    private fun enabled(level: LogLevel): Boolean = level >= config.logLevel()

    fun d(tag: String, msg: String, t: Throwable? = null) {
        if (enabled(LogLevel.DEBUG)) Log.d(tag, msg, t)
    }

    fun i(tag: String, msg: String, t: Throwable? = null) {
        if (enabled(LogLevel.INFO)) Log.i(tag, msg, t)
    }

    fun w(tag: String, msg: String, t: Throwable? = null) {
        if (enabled(LogLevel.WARN)) Log.w(tag, msg, t)
    }

    fun e(tag: String, msg: String, t: Throwable? = null) {
        if (enabled(LogLevel.ERROR)) Log.e(tag, msg, t)
    }
}
