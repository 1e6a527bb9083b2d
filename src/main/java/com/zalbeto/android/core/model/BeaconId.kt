/*
 * Aliases beacon name, major and minor, and declares the sealed BeaconId base.
 */
package com.zalbeto.android.core.model

typealias Name = String
typealias Major = Int
typealias Minor = Int

sealed class BeaconId
