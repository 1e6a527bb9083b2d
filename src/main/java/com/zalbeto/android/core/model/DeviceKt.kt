package com.zalbeto.android.core.model

/**
 * These are plain aliases, so any String or Int is accepted without a compile-time check.
 */
typealias AppId=String
typealias VersionCode=Int
typealias VersionName=String
