/*
 * Signals a failed or rejected update download with its reason.
 */
package com.torvaren.android.update

class UpdateException(message: String) : Exception(message)
