/*
 * Stores and queries BeaconEntity rows, using BeaconEntityType.STARTED_AT as the time for sorting
 * and pruning.
 */
package com.zalbeto.android.core.repositories

import com.zalbeto.android.core.model.BeaconEntity
import com.zalbeto.android.core.model.BeaconEntityType

internal class BeaconRepository(db: CoreDatabase) : EventDataRepository<BeaconEntity>(
    db, 
    BeaconEntity::class,
    BeaconEntityType.STARTED_AT
)
