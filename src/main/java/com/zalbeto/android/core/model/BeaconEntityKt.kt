package com.zalbeto.android.core.model

/**
 * A plain Int alias, so any Int is accepted where RSSI is expected.
 */
typealias RSSI = Int
