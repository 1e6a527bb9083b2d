package com.zalbeto.android.core.api

import java.net.URLEncoder
import java.nio.charset.Charset

object URLUtils {

    /**
     * Encodes a single path segment with [URLEncoder] using the given charset.
     */
    fun encodePathSegment(segment: String, charset: Charset = Charset.forName("UTF-8")): String {
        // URLEncoder.encode takes the charset by name, hence charset.name().
        return URLEncoder.encode(segment, charset.name())
    }
}
