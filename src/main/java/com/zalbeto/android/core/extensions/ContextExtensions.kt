/*
 * Gives a possibly null Context simple permission checks and typed access to system services. The
 * permissions getter builds a new object on each read, and that object checks each permission
 * once, when it is created. So a later grant only shows up through a new read. The services getter
 * sends every call through withService on the application context. A null context gives false for
 * every permission and the caller's default for every service call.
 */
package com.zalbeto.android.core.extensions

import android.Manifest
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.support.v4.content.ContextCompat
import android.telephony.TelephonyManager

val Context?.permissions: AndroidPermissions
    get() {
        val context = this
        return object : AndroidPermissions {
            /**
             * These property initializers run once, when the anonymous object is built, not on
             * each access.
             */
            override val canChangeWifiState: Boolean = isPermissionGranted(context, Manifest.permission.CHANGE_WIFI_STATE)
            override val canAccessCoarseLocation: Boolean = isPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
            override val canAccessFineLocation: Boolean = isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

val Context?.services: SystemServices
    get() {
        val context = this
        return object : SystemServices {
            override fun <A> withNotificationManagerOr(default: A, block: (NotificationManager) -> A): A = context?.applicationContext.withService(Context.NOTIFICATION_SERVICE, default, block = block)
            override fun <A> withTelephonyManagerOr(default: A, block: (TelephonyManager) -> A): A = context?.applicationContext.withService(Context.TELEPHONY_SERVICE, default, block = block)
            override fun <A> withWifiMangerOr(default: A, block: (WifiManager) -> A): A = context?.applicationContext.withService(Context.WIFI_SERVICE, default, block = block)
        }
    }

/** @return true if the given permission is granted for the given context */
fun isPermissionGranted(context: Context?, name: String): Boolean {
    return context != null && ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED
}

/**
 * Unregisters the BroadcastReceiver if and only if it is still registered.
 */
fun Context?.unregisterReceiverSafe(receiver: BroadcastReceiver?) {
    if (this == null || receiver == null) return
    try {
        // Unregistering a receiver that is not registered throws IllegalArgumentException. That
        // exception is swallowed, so repeated calls do nothing.
        unregisterReceiver(receiver)
    } catch (e: IllegalArgumentException) { /* Nothing to do here */ }
}

@Suppress("NOTHING_TO_INLINE")
private inline fun <reified S, A> Context?.withService(s: String, default: A, block: (S) -> A): A {
    val service = this?.getSystemService(s)
    // The reified check runs the block only when the service exists and has the expected manager
    // type. For example, withNotificationManagerOr(false) { ... } returns false when the service
    // is missing.
    return if (service != null && service is S) {
        block(service)
    } else {
        default
    }
}
