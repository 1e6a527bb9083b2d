package com.zalbeto.android.core.model

import java.util.UUID

/**
 * Ad ids are plain UUIDs, stored and hashed through their string form.
 */
typealias AdId = UUID
