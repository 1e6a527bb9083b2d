/*
 * Event-data repository for Gateway entities. It hands VISIBLE_AT to the base class as its
 * attribute.
 */
package com.zalbeto.android.core.repositories

import com.zalbeto.android.core.model.Gateway
import com.zalbeto.android.core.model.GatewayType

class GatewayRepository(db: CoreDatabase) : EventDataRepository<Gateway>(
        db,
        Gateway::class,
        GatewayType.VISIBLE_AT
)
