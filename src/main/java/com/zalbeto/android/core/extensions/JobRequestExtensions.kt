package com.zalbeto.android.core.extensions

import com.evernote.android.job.JobRequest
import com.kizitonwose.time.Interval

/**
 * Both intervals are converted to milliseconds, the unit the builder takes.
 */
fun JobRequest.Builder.setExecutionWindow(start: Interval<*>, end: Interval<*>): JobRequest.Builder {
    return setExecutionWindow(start.inMilliseconds.longValue, end.inMilliseconds.longValue)
}

fun JobRequest.Builder.setPeriodic(interval: Interval<*>): JobRequest.Builder {
    return setPeriodic(interval.inMilliseconds.longValue)
}

/**
 * Schedules a periodic job that waits for a battery that is not low. setUpdateCurrent(true)
 * replaces any pending request with this tag, so repeated calls keep a single periodic job.
 */
fun schedulePeriodic(tag: String, interval: Interval<*>) {
    JobRequest.Builder(tag)
        .setPeriodic(interval)
        .setUpdateCurrent(true)
        .setRequiresBatteryNotLow(true)
        .setRequiresStorageNotLow(false)
        .build()
        .scheduleAsync()
}
