/*
 * Supplies SDK settings by looking each key up first in a remote JSON object kept in private
 * SharedPreferences, then in the app manifest's meta-data, and finally in a hard-coded default.
 * setRemote stores that JSON, and every getter reads and parses it again, so a new remote value
 * takes effect on the next call. The log level shares the same preferences file under its own key.
 * API key, app id, environment, server address and the ad id override come only from the manifest.
 */
package com.zalbeto.android.core.model

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import com.zalbeto.android.core.LogLevel
import arrow.core.Option
import arrow.core.Try
import arrow.core.getOrElse
import com.github.kittinunf.fuel.json.FuelJson as Json
import com.kizitonwose.time.Interval
import com.kizitonwose.time.Second
import com.kizitonwose.time.days
import com.kizitonwose.time.hours
import com.kizitonwose.time.minutes
import com.kizitonwose.time.seconds
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ZalbetoConfiguration(private val ctx: Context) {

  /**
   * Loaded once, when the object is constructed; every manifest fallback reads this bundle.
   */
  private val manifest: Bundle = ctx.packageManager
    .getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA).metaData

  private fun jsonArrayToStringList(array: JSONArray): List<String> =
    (0 until array.length()).map { array.get(it).toString() }

  /**
   * Manifest keys carry this prefix, while remote JSON uses the bare key. "apiKey" becomes
   * "com.zalbeto.android.apiKey".
   */
  private fun manifestKey(key: String): String = "com.zalbeto.android.$key"

  private fun prefs():SharedPreferences = ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

  /**
   * A stored string that fails to parse becomes an empty object, so every remote lookup misses and
   * falls back to the manifest.
   */
  private fun getRemote():Json = Try { Json(prefs().getString(KEY_REMOTE, "{}")) }.getOrElse { Json("{}") }

  // Remote configuration wins; the manifest meta-data is the fallback.
  private fun <A> read(key:String, fromRemote:(JSONObject) -> A, fromManifest: (String) -> A): A =
    Try { fromRemote(getRemote().obj()) }.getOrElse {fromManifest(manifestKey(key))}

  /**
   * The manifest's getInt returns the default when the key is absent.
   */
  private fun readInt(key:String, default:Int):Int =
    read(key, fromRemote = { remote -> remote.getInt(key) }, fromManifest = { manifest.getInt(it, default)})

  /**
   * Remote and manifest values are whole seconds, e.g. 900 means 15 minutes. Android keeps a
   * number in manifest meta-data as an Int.
   */
  private fun readInterval(key:String, default:Interval<Second>):Interval<Second> =
    read(key, { it.getLong(key).seconds }, {manifest.getInt(it, default.inSeconds.longValue.toInt()).seconds})

  /**
   * The remote value must be a JSON array, and each element is turned into a string. In the
   * manifest, the meta-data holds the resource id of a string-array.
   */
  private fun readStringList(key:String, default: List<String>):List<String> =
    read(key, { remote -> jsonArrayToStringList(remote.getJSONArray(key)) }, { manifestKey ->
      Try {
        // An absent key yields 0, so the next line's resource lookup throws and the Try returns
        // the default.
        val resKey = manifest.getInt(manifestKey)
        ctx.resources.getStringArray(resKey).toList()
      }.getOrElse { default }
    })

  fun apiConnectionTimeout(): Interval<Second> = readInterval("apiConnectionTimeout", 8.seconds)

  /**
   * inSeconds turns 3 minutes into 180 seconds, which matches the Interval<Second> type.
   */
  fun beaconsScanInterval(): Interval<Second> = readInterval("beaconsScanInterval", 3.minutes.inSeconds)

  fun beaconsScanLimit(): Int = readInt("beaconsScanLimit", 10)

  fun beaconsSendLimit(): Int = readInt("beaconsSendLimit", 300)

  fun dealActionsSendLimit(): Int = readInt("dealActionsSendLimit", 300)

  fun eventSendInterval(): Interval<Second> = readInterval("eventSendInterval", 15.minutes.inSeconds)

  fun fetchConfigInterval(): Interval<Second> = readInterval("fetchConfigInterval", 30.minutes.inSeconds)

  fun fetchDealsInterval(): Interval<Second> = readInterval("fetchDealsInterval", 15.minutes.inSeconds)

  fun gatewaysScanInterval(): Interval<Second> = readInterval("gatewaysScanInterval", 3.minutes.inSeconds)

  fun gatewaysScanLimit(): Int = readInt("gatewaysScanLimit", 20)

  fun gatewaysSendLimit(): Int = readInt("gatewaysSendLimit", 500)

  fun gcDeleteOlderThan(): Interval<Second> = readInterval("gcDeleteOlderThan", 7.days.inSeconds)

  fun gcInterval(): Interval<Second> = readInterval("gcInterval", 1.hours.inSeconds)

  fun locationScanInterval(): Interval<Second> = readInterval("locationScanInterval", 15.minutes.inSeconds)

  fun locationSendLimit(): Int = readInt("locationSendLimit", 500)

  /**
   * Read only from preferences and never from the remote JSON or the manifest. It is OFF when
   * nothing has been stored.
   */
  internal fun logLevel(): LogLevel =
    LogLevel.fromNameOrOff(prefs().getString(KEY_LOG_LEVEL, LogLevel.OFF.name))

  fun notificationsMinInterval(): Interval<Second> = readInterval("notificationsMinInterval", 1.hours.inSeconds)

  fun notificationsPerDay(): Int = readInt("notificationsPerDay", 3)

  /**
   * None when the meta-data is missing or is not a valid UUID string.
   */
  fun overrideGoogleAdId(): Option<UUID> =
    Try { UUID.fromString(manifest.getString(manifestKey("overrideGoogleAdId"))) }.toOption()

  fun privacyBackoffInterval(): Interval<Second> = readInterval("privacyBackoffInterval", 1.minutes.inSeconds)

  internal fun setLogLevel(level:LogLevel) {
    // apply makes the value visible to later prefs() reads at once, while the disk write happens
    // in the background.
    prefs().edit().putString(KEY_LOG_LEVEL, level.name).apply()
  }

  internal fun setRemote(remote:Json) {
    // Stored unchecked; a malformed value shows up only later, when getRemote falls back to an
    // empty object.
    prefs().edit().putString(KEY_REMOTE, remote.content).apply()
  }

  fun supportedCountries(): List<String> = readStringList("supportedCountries", listOf("pl", "rs"))

  fun wifiScanResultsGroupInterval(): Interval<Second> = readInterval("wifiScanResultsGroupInterval", 1.seconds)

  /**
   * Not routed through read, so the remote JSON cannot override it.
   */
  fun apiKey(): String = manifest.getString(manifestKey("apiKey"))

  /**
   * Falls back to the app's own package name.
   */
  fun appId(): String = manifest.getString(manifestKey("appId"), ctx.packageName)

  fun env(): String = manifest.getString(manifestKey("env"), "prod")

  fun serverOverrideAddress(): String =
    manifest.getString(manifestKey("serverOverrideAddress"), "https://api.vendor.example")

  companion object {
    // The preferences file is named after this class's canonical name.
    private val PREFERENCES_NAME = ZalbetoConfiguration::class.java.canonicalName

    private const val KEY_REMOTE:String = "remote"

    private const val KEY_LOG_LEVEL = "log_level"
  }

}
