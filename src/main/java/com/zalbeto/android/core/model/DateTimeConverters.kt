/*
 * Truncating division: 1 999 ms becomes 1 and −1 ms becomes 0.
 */
package com.zalbeto.android.core.model

object DateTimeConverters {
    /**
     * Milliseconds since the epoch to a [DateTime], in whole seconds.
     */
    fun fromMs(ms: Long): DateTime = ms / 1000
}
