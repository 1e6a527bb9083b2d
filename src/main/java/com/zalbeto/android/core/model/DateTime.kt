/*
 * A point in time is a plain Long, which Clock treats as seconds.
 */
package com.zalbeto.android.core.model

typealias DateTime = Long
