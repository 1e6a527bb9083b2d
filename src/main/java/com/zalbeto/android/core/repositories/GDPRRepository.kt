/*
 * Stores GDPR question responses through the shared event-data base class and adds two queries of
 * its own: finding the newest response by id and setting its synced flag.
 */
package com.zalbeto.android.core.repositories

import com.zalbeto.android.core.extensions.firstOption
import com.zalbeto.android.core.model.GDPRQuestionResponse
import com.zalbeto.android.core.model.GDPRQuestionResponseType
import arrow.core.Option
import io.requery.kotlin.*

class GDPRRepository(db: CoreDatabase) : EventDataRepository<GDPRQuestionResponse>(
        db,
        GDPRQuestionResponse::class,
        GDPRQuestionResponseType.DATE_TIME
) {

    // "Current" means the row with the highest id, not the latest DATE_TIME. With no rows, the
    // query returns an empty list, which firstOption receives.
    fun findCurrent(): Option<GDPRQuestionResponse> =
            dataStore {
                select(GDPRQuestionResponse::class)
                        .orderBy(GDPRQuestionResponse::id.desc())
                        .limit(1)
                        .get()
                        .toList()
            }.firstOption()

    // Returns the number of rows the update changed, which is 0 when no row has that id.
    fun updateSynchronized(id: Long, synchronized: Boolean): Int =
            dataStore {
                update(GDPRQuestionResponse::class)
                        .set(GDPRQuestionResponseType.SYNCED, synchronized)
                        .where(GDPRQuestionResponseType.ID.eq(id))
                        .get()
                        .value()
            }


}
