/*
 * A requery entity stored in deal_actions records which action a deal took and when it started.
 * Its actionId is indexed and comes from a random UUID.
 */
package com.zalbeto.android.core.model

import io.requery.Entity
import io.requery.Index
import io.requery.Table
import java.util.UUID

@Entity
@Table(name = "deal_actions")
data class DealAction(
    val dealId: UUID,
    @get:Index("deal_action_id_idx")
    val actionId: UUID,
    val startedAt: DateTime,
    val action: DealActionEnum) {
    companion object {
        fun generateActionId(): UUID =
            UUID.randomUUID()
    }
}
