/*
 * A plain enum of deal actions with no behavior of its own.
 */
package com.zalbeto.android.core.model

/**
 * What the shopper did with a deal.
 */
enum class DealActionEnum {
    SHOWN, OPENED, DISMISSED
}
