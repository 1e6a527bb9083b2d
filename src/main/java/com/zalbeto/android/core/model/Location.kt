package com.zalbeto.android.core.model

import io.requery.Entity
import io.requery.Index
import io.requery.Table

/**
 * A stored location fix, aged and ordered by startedAt.
 */
@Entity
@Table(name = "locations")
data class Location(
    @get:Index("location_started_at_idx") val startedAt: DateTime,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Distance
)
