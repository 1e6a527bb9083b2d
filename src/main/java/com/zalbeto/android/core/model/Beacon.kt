/*
 * Holds one beacon reading: timestamps, identifiers, distance and signal strength.
 */
package com.zalbeto.android.core.model

data class Beacon(
        val startedAt: Long,
        val groupTs: Long,
        val id: BeaconIdentifiers,
        val distance: Distance,
        val rssi: RSSI
)
