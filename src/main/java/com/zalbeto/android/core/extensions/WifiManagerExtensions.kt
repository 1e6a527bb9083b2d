/*
 * Releases a nullable Wi-Fi lock if held, returning whether release happened.
 */
package com.zalbeto.android.core.extensions

import android.net.wifi.WifiManager

fun WifiManager.WifiLock?.releaseIfAcquired(): Boolean {
    if (this?.isHeld == true) {
        this.release()
        return true
    }

    return false
}
