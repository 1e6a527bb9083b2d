/*
 * Stores a beacon reading as a flat requery row with identifier columns, and toBeaconsList
 * regroups those columns into nested Beacon objects.
 */
package com.zalbeto.android.core.model

import io.requery.Entity
import io.requery.Index
import io.requery.Table
import java.util.UUID

typealias RSSI = Int

@Entity
@Table(name = "beacons")
data class BeaconEntity(
        @get:Index("scan_ts_idx")
        val startedAt: Long,
        val groupTs: Long,
        val ibeaconUuid: UUID,
        val ibeaconMajor: Major,
        val ibeaconMinor: Minor,
        val name: Name,
        val macAddress: BSSID,
        val distance: Distance,
        val rssi: RSSI
) {

    companion object {
        /**
         * Maps each row in order, so output size and order match the input, and an empty list
         * gives an empty list.
         */
        fun toBeaconsList(beacons: List<BeaconEntity>): List<Beacon> {
            return beacons.map {
                Beacon(it.startedAt, it.groupTs,
                        BeaconIdentifiers(
                                IBeaconId(it.ibeaconUuid, it.ibeaconMajor, it.ibeaconMinor),
                                PhysicalId(it.macAddress, it.name)
                        ),
                        it.distance, it.rssi)
            }
        }
    }

    /**
     * Prints only the iBeacon triple, leaving out timestamps, MAC, name, distance and RSSI.
     */
    override fun toString(): String {
        return "IBeacon($ibeaconUuid, $ibeaconMajor, $ibeaconMinor)"
    }

}
