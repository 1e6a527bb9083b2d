/*
 * Returns the first element as an Option, or None for an empty list.
 */
package com.zalbeto.android.core.extensions

import arrow.core.Option
import arrow.core.Try

fun <E> List<E>.firstOption(): Option<E> {
    return Try { first() }.toOption()
}
