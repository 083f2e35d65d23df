/*
 * Maps the server's snake_case error strings onto constants, with each one's wire field giving the
 * string back.
 */
package com.torvaren.android.net.generated

enum class ErrorCode(val wire: String) {
    INVALID_REQUEST("invalid_request"),
    UNAUTHORIZED("unauthorized"),
    FORBIDDEN("forbidden"),
    NOT_FOUND("not_found"),
    CONFLICT("conflict"),
    RATE_LIMITED("rate_limited"),
    USER_BLOCKED("user_blocked"),
    SESSION_REVOKED("session_revoked"),
    UPGRADE_REQUIRED("upgrade_required"),
    SERVICE_DEGRADED("service_degraded"),
    UPSTREAM_FAILURE("upstream_failure"),
    INTERNAL_ERROR("internal_error"),
    SERVICE_UNAVAILABLE("service_unavailable");

    companion object {
        /**
         * Scans every constant and matches exactly, including case, so "not_found" gives NOT_FOUND
         * while "NOT_FOUND", unknown strings or null give null.
         */
        fun parseOrNull(value: String?): ErrorCode? = values().firstOrNull { it.wire == value }
    }
}
