/*
 * Contract a host module implements: the modules service merges every module's permissions and
 * calls start and stop on each in turn.
 */
package com.zalbeto.android.core

import android.content.Context

/**
 * What a host's module implements: the permissions it needs, and what it does when the SDK starts
 * and stops it.
 */
interface ZalbetoModule {
    fun permissions(): List<String>
    fun start(ctx: Context)
    fun stop(ctx: Context)
}
