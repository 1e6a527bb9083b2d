/*
 * Describes the running device and host app as a single value, assembled from the Android Build
 * constants and the app's Context by fromContextAndBuild.
 */
package com.zalbeto.android.core.model

import android.content.Context
import android.os.Build
import arrow.core.Try
import arrow.core.getOrDefault

typealias AppId=String
typealias VersionCode=Int
typealias VersionName=String

data class Device(
        val appId: AppId,
        val osVersion: VersionName,
        val model: String,
        val sdkVersion: VersionName,
        val hostAppVersion: VersionCode) {

    companion object {
        /**
         * Model joins manufacturer and model with a space; if looking up the host package's
         * versionCode throws, Try turns that into -1 instead of failing.
         */
        fun fromContextAndBuild(ctx: Context): Device {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL

            return Device(
                appId = ZalbetoConfiguration(ctx).appId(),
                sdkVersion = "3.2.2",
                osVersion = Build.VERSION.RELEASE,
                model = "$manufacturer $model",
                hostAppVersion =
                Try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode }
                    .getOrDefault { -1 }
            )
        }
    }

    /**
     * Declared in the body, so equals, copy and toString leave it out.
     */
    val osType: String = "Android"
}
