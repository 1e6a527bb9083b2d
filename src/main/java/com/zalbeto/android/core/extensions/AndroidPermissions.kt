/*
 * Read-only flags, one for each Wi-Fi or location permission checked.
 */
package com.zalbeto.android.core.extensions

/**
 * Whether the permissions the SDK's scans need are granted.
 */
interface AndroidPermissions {
    val canChangeWifiState: Boolean
    val canAccessCoarseLocation: Boolean
    val canAccessFineLocation: Boolean
}
