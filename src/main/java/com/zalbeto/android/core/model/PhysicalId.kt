package com.zalbeto.android.core.model

// TODO Add mac address validation
data class PhysicalId(val macAddress: String, val name: String) : BeaconId()
