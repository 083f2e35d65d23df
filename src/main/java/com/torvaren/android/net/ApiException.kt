package com.torvaren.android.net

import com.torvaren.android.net.generated.ErrorCode
import org.json.JSONObject

/**
 * A failed request: the backend's machine-readable [code], [message] and nullable [requestId]
 * for support correlation. [status] is the HTTP status code, 0 when the request never reached
 * the wire.
 */
class ApiException(
    val code: ErrorCode,
    override val message: String,
    val status: Int,
    val requestId: String? = null,
    cause: Throwable? = null,
) : Exception(message, cause) {
    /** Whether the only way forward is signing in again. */
    val requiresLogin: Boolean
        get() = code == ErrorCode.UNAUTHORIZED || code == ErrorCode.SESSION_REVOKED

    /**
     * Whether merely trying the same request again has a chance: overload, degradation, an
     * upstream or backend fault, a lost write race, or the limiter.
     */
    val retryable: Boolean
        get() = when (code) {
            // fromTransport always uses SERVICE_UNAVAILABLE, so every transport failure counts as
            // retryable.
            ErrorCode.SERVICE_UNAVAILABLE,
            ErrorCode.SERVICE_DEGRADED,
            ErrorCode.UPSTREAM_FAILURE,
            ErrorCode.INTERNAL_ERROR,
            ErrorCode.CONFLICT,
            ErrorCode.RATE_LIMITED -> true
            else -> false
        }

    companion object {
        /** Builds a typed error from a non-2xx reply, degrading to a generic code for a foreign body. */
        fun fromBody(status: Int, body: String): ApiException {
            // Yields null for a non-JSON or empty body, and for a missing or non-object "error"
            // field.
            val error = runCatching { JSONObject(body).getJSONObject("error") }.getOrNull()
            if (error == null) {
                // For example, status 502 with an HTML body gives INTERNAL_ERROR and the message
                // "HTTP 502", which counts as retryable.
                return ApiException(ErrorCode.INTERNAL_ERROR, "HTTP $status", status)
            }
            // An unknown or missing code also maps to INTERNAL_ERROR, and a missing message falls
            // back to "HTTP <status>".
            return ApiException(
                code = parseErrorCode(error.optStringOrNull("code")),
                message = error.optString("message", "HTTP $status"),
                status = status,
                requestId = error.optStringOrNull("request_id"),
            )
        }

        /**
         * A transport-level failure — the request never produced a reply, so it is classified
         * as the service being unavailable.
         */
        fun fromTransport(cause: Throwable): ApiException =
            ApiException(
                code = ErrorCode.SERVICE_UNAVAILABLE,
                message = cause.message ?: cause.javaClass.simpleName,
                status = 0,
                cause = cause,
            )
    }
}
