// Stand-in for the com.kizitonwose.time library, which no registry here serves. It holds only the
// members this SDK calls: intervals in days, hours, minutes and seconds, their conversion to
// seconds and milliseconds, and their value as a Long.
package com.kizitonwose.time

abstract class TimeUnit(internal val milliseconds: Double)

class Millisecond : TimeUnit(1.0)
class Second : TimeUnit(1_000.0)
class Minute : TimeUnit(60_000.0)
class Hour : TimeUnit(3_600_000.0)
class Day : TimeUnit(86_400_000.0)

class Interval<out T : TimeUnit>(val value: Double, private val unit: T) {

    val longValue: Long get() = Math.round(value)

    val inSeconds: Interval<Second> get() = converted(Second())

    val inMilliseconds: Interval<Millisecond> get() = converted(Millisecond())

    private fun <R : TimeUnit> converted(to: R): Interval<R> = Interval(value * unit.milliseconds / to.milliseconds, to)
}

val Number.seconds: Interval<Second> get() = Interval(toDouble(), Second())
val Number.minutes: Interval<Minute> get() = Interval(toDouble(), Minute())
val Number.hours: Interval<Hour> get() = Interval(toDouble(), Hour())
val Number.days: Interval<Day> get() = Interval(toDouble(), Day())
