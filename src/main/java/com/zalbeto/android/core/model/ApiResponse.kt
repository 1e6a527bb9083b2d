package com.zalbeto.android.core.model

/**
 * What the backend answers to a posted event or privacy request.
 */
data class ApiResponse(val status: String?, val message: String?)
