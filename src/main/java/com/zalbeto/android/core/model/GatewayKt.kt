package com.zalbeto.android.core.model

/**
 * Both alias String, so passing a BSSID where an SSID is expected compiles without error.
 */
typealias BSSID=String
typealias SSID=String
