/*
 * Sends blocking HTTP GET and POST requests to the configured server and turns each outcome into
 * an arrow Try. Every request passes through configureForZalbeto for the API key, a fresh
 * correlation id, the JSON content type and timeouts, and POST bodies are gzipped first.
 * Successful responses are logged and then parsed with Gson or kept as Fuel JSON. Failures are
 * logged and wrapped as Try.Failure.
 */
package com.zalbeto.android.core.api

import com.zalbeto.android.core.model.ZalbetoConfiguration
import com.zalbeto.android.core.services.ZalbetoLogger
import arrow.core.Try
import com.github.kittinunf.fuel.json.FuelJson as Json
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.JsonElement
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.util.UUID
import java.util.zip.GZIPOutputStream

class ApiClient(private val config: ZalbetoConfiguration, private val logger: ZalbetoLogger) {

    companion object {
        private const val TAG = "ApiClient"

        // HTTP headers
        private const val CID_HEADER = "X-Correlation-Id"
        private const val API_KEY_HEADER = "X-Api-Key"
        private const val CONTENT_TYPE_HEADER = "Content-Type"

        // HTTP status codes
        private const val NOT_FOUND = 404

        // Charsets
        private val DEFAULT_CHARSET = Charsets.UTF_8
    }

    /**
     * The trailing slash is dropped so that url() always inserts exactly one; a base of h/ with
     * endpoint event gives h/event.
     */
    private val baseUrl: String = config.serverOverrideAddress().removeSuffix("/")

    // Gzips the body and marks the request as gzip-encoded
    private fun compressedBody(request: Request, body: String, charset: Charset): Request {
        ByteArrayOutputStream(body.length).use { baos ->
            val gzip = GZIPOutputStream(baos)
            gzip.write(body.toByteArray(charset))
            // Closing the gzip stream writes its trailer, so reading baos before this line would
            // give an incomplete stream.
            gzip.close()
            return request
                    .header(Pair("Content-Encoding", "gzip"))
                    .body(baos.toByteArray())
        }
    }

    /**
     * A new random UUID is made on every call, so each request carries its own correlation id,
     * which the callers read back from the request headers for logging. The same timeout value is
     * used for both connecting and reading.
     */
    private fun configureForZalbeto(request: Request): Request {
        return request
                .header(Pair(API_KEY_HEADER, config.apiKey()),
                        Pair(CID_HEADER, UUID.randomUUID()),
                        Pair(CONTENT_TYPE_HEADER, "application/json; charset=${DEFAULT_CHARSET.name().toLowerCase()}"))
                .timeout(config.apiConnectionTimeout().inMilliseconds.longValue.toInt())
                .timeoutRead(config.apiConnectionTimeout().inMilliseconds.longValue.toInt())
    }

    /**
     * A 404 is only logged at debug level and every other error at error level, but both cases
     * return a Failure holding the FuelError.
     */
    private fun handleError(e: FuelError): Try<Nothing> {
        if (e.response.statusCode == NOT_FOUND) {
            logger.d(TAG, "Server had nothing to say to me ;(")
        } else {
            logger.e(TAG, "Error: ${e.message}", e.exception)
        }
        return Try.Failure(e)
    }

    private fun logSuccess(s: String, response: Response) = logger.d(TAG, "Success: $s\n$response")

    /**
     * Returns the success branch for fold; a Gson parse exception is caught by Try and becomes a
     * Failure instead of escaping.
     */
    private fun <A> handleSuccess(response: Response, c: Class<A>): (String) -> Try<A> = { s ->
        logSuccess(s, response)
        Try { Gson().fromJson(s, c) }
    }

    fun <A> get(endpoint: String, clazz: Class<A>, params: List<Pair<String, Any?>> = listOf()): Try<A> {
        val url = url(endpoint)
        // responseString without a handler blocks until the response arrives, so the logging below
        // runs after the call completes.
        val (request, response, result) = configureForZalbeto(url.httpGet(params)).responseString()
        logger.d(TAG, "GET: $url")
        logger.d(TAG, "CID: ${request.headers.get(CID_HEADER)}")

        return result.fold(handleSuccess(response, clazz), ::handleError)
    }

    fun getJson(endpoint: String, params: List<Pair<String, Any?>> = listOf()): Try<Json> {
        val url = url(endpoint)
        val (request, response, result) = configureForZalbeto(url.httpGet(params)).responseJson()
        logger.d(TAG, "GET: $url")
        logger.d(TAG, "CID: ${request.headers.get(CID_HEADER)}")

        return result.fold({ json ->
            logSuccess(json.toString(), response)
            // The Fuel JSON is passed through as is, without being mapped to a class.
            Try { json }
        }, ::handleError)
    }

    fun <A> post(json: JsonElement, endpoint: String, clazz: Class<A>): Try<A> {
        val url = url(endpoint)
        // compressedBody adds Content-Encoding: gzip and the UTF-8 bytes. configureForZalbeto then
        // adds the auth, correlation and content-type headers.
        val request = configureForZalbeto(compressedBody(url.httpPost(), json.toString(), DEFAULT_CHARSET))
        val (rq, response, result) = request.responseString()

        // The logged body is the uncompressed JSON, not the gzipped bytes that were sent.
        logger.d(TAG, "POST: $url: $json")
        logger.d(TAG, "CID: ${rq.headers.get(CID_HEADER)}")

        return result.fold(handleSuccess(response, clazz), ::handleError)
    }

    fun url(endpoint: String): String = "$baseUrl/$endpoint"

}
