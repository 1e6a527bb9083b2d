/*
 * Callback contract that delivers a single result of type A to onReady.
 */
package com.zalbeto.android.core

interface ZalbetoResultListener<in A> {
    fun onReady(result: A)
}
