/*
 * Declares calls that run a block with a system manager when it is available, and otherwise return
 * the supplied default value.
 */
package com.zalbeto.android.core.extensions

import android.app.NotificationManager
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager

interface SystemServices {
    fun <A> withNotificationManagerOr(default: A, block: (NotificationManager) -> A): A
    fun <A> withTelephonyManagerOr(default: A, block: (TelephonyManager) -> A): A
    fun <A> withWifiMangerOr(default: A, block: (WifiManager) -> A): A
}
