/*
 * Double-checked lazy initialization: the volatile read skips the lock once built, and the second
 * check inside the lock stops two threads from both building.
 */
package com.zalbeto.android.core.services

/**
 * Builds one instance from the first argument given, and hands that instance out from then on.
 */
open class SynchronizedLazyBuilder<T, A>(private val build: (A) -> T) {

    @Volatile
    private var instance: T? = null

    fun getInstance(a: A): T = instance ?: synchronized(this) {
        instance ?: build(a).also { instance = it }
    }
}
