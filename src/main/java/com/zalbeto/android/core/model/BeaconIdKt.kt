package com.zalbeto.android.core.model

/**
 * These are aliases only. Major and Minor stay interchangeable with any Int.
 */
typealias Name = String
typealias Major = Int
typealias Minor = Int
