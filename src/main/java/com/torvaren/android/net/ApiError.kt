package com.torvaren.android.net

import com.torvaren.android.net.generated.ErrorCode

/**
 * The [ErrorCode] the backend put in the error's `code` field. It falls back to
 * [ErrorCode.INTERNAL_ERROR] for an unknown or missing code rather than throwing.
 */
fun parseErrorCode(value: String?): ErrorCode = ErrorCode.parseOrNull(value) ?: ErrorCode.INTERNAL_ERROR
