package com.zalbeto.android.core.model

import com.zalbeto.shadow.com.google.gson.annotations.SerializedName
import com.zalbeto.shadow.io.requery.Entity
import com.zalbeto.shadow.io.requery.Index
import com.zalbeto.shadow.io.requery.Table

/**
 * Rows are indexed on visibleAt as visible_at_idx. The JSON key for connected is "isConnected",
 * not the property name.
 */
@Entity
@Table(name = "gateways")
data class Gateway(
    @get:Index("visible_at_idx") val visibleAt: DateTime,
    val bssid: BSSID,
    val ssid: SSID,
    val distance: Distance,
    @SerializedName("isConnected") val connected: Boolean
)
