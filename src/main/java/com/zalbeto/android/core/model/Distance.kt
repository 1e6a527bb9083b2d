/*
 * Distances are plain Doubles in meters; meters converts any Number to one.
 */
package com.zalbeto.android.core.model

typealias Distance = Double

val Number.meters : Distance get() = this.toDouble()
