package com.zalbeto.android.core.model

import java.util.UUID

// TODO Add validation
data class IBeaconId(val uuid: UUID, val major: Int, val minor: Int) : BeaconId()
