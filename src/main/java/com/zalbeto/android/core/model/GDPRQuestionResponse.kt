package com.zalbeto.android.core.model

import io.requery.Entity
import io.requery.Generated
import io.requery.Index
import io.requery.Key
import io.requery.Table

/**
 * A stored answer to the GDPR question, given by the shopper whose ad id hashes to adIdHash.
 * The id is generated on insert; synced tells whether the backend has received it.
 */
@Entity
@Table(name = "gdpr_question_responses")
data class GDPRQuestionResponse(
    @get:Key @get:Generated val id: Long,
    val adIdHash: Long,
    @get:Index("gdpr_date_time_idx") val dateTime: DateTime,
    val option: PrivacyOption,
    val synced: Boolean
)
