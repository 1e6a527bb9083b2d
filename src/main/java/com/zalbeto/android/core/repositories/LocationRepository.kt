/*
 * Event-data repository for Location entities. It hands STARTED_AT to the base class as its
 * attribute.
 */
package com.zalbeto.android.core.repositories

import com.zalbeto.android.core.model.Location
import com.zalbeto.android.core.model.LocationType

class LocationRepository(db: CoreDatabase) : EventDataRepository<Location>(
        db,
        Location::class,
        LocationType.STARTED_AT
)
