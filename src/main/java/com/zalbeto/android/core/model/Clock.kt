/*
 * Converts DateTime values, treated as seconds, into day and hour counts, and moves them back by
 * whole days or by intervals measured from now(). Results stay in the same seconds scale.
 */
package com.zalbeto.android.core.model

import com.kizitonwose.time.Interval
import com.kizitonwose.time.days
import com.kizitonwose.time.hours

object Clock {

    fun day(dateTime: DateTime) = dateTime.div(1.days.inSeconds.longValue)

    @Suppress("Unused")
    fun hour(dateTime: DateTime) = floorMod(dateTime, 1.days.inSeconds.longValue).div(1.hours.inSeconds.longValue)

    fun beginningOfDay(dateTime: DateTime) = dateTime - dateTime % 1.days.inSeconds.longValue

    fun beginningOfToday() = now().let(::beginningOfDay)

    fun minusDays(dateTime: DateTime, days: Long) = dateTime - days.days.inSeconds.longValue

    fun now() = DateTimeConverters.fromMs(System.currentTimeMillis())

    fun timeAgo(interval: Interval<*>) = now() - interval.inSeconds.longValue

    // Division rounded toward negative infinity
    private fun floorDiv(x: Long, y: Long): Long {
        val quotient = x / y
        // Plain division truncates toward zero, so when the signs differ and the division is
        // inexact, subtract one. For example, -7 / 2 gives -3, which becomes -4.
        return if ((x xor y) < 0L && y * quotient != x) quotient - 1L else quotient
    }

    private fun floorMod(x: Long, y: Long): Long = x - floorDiv(x, y) * y
}
