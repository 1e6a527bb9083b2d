package com.zalbeto.android.core.model

object DistanceCalculator {
    // Free-space path loss estimate from signal level (dBm) and frequency (MHz)
    fun fromSignal(rssi: Int, freq: Int): Distance {
        // abs makes the sign irrelevant. For example, rssi -60 and freq 2412 give an exponent of
        // about 0.995, which is roughly 9.9 m. freq 0 yields Infinity.
        val levelDbm = Math.abs(rssi).toDouble()
        val exp = (27.55 - 20 * Math.log10(freq.toDouble()) + levelDbm) / 20.0
        return Math.pow(10.0, exp).meters
    }
}
