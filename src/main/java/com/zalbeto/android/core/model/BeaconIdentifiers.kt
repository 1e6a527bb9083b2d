package com.zalbeto.android.core.model

/**
 * The iBeacon and physical identifiers of one beacon.
 */
data class BeaconIdentifiers(val iBeaconId: IBeaconId, val physicalId: PhysicalId)
