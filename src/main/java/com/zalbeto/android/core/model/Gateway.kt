/*
 * Persists each gateway as a requery entity in the gateways table, indexed on visibleAt; Gson
 * reads and writes connected under the name isConnected.
 */
package com.zalbeto.android.core.model

import com.google.gson.annotations.SerializedName
import io.requery.Entity
import io.requery.Index
import io.requery.Table

typealias BSSID=String
typealias SSID=String

@Entity
@Table(name = "gateways")
data class Gateway(
    @get:Index("visible_at_idx") val visibleAt: DateTime,
    val bssid: BSSID,
    val ssid: SSID,
    val distance: Distance,
    @SerializedName("isConnected") val connected: Boolean
)
