/*
 * Download details for a release; Parse.release lowercases sha256 and defaults sizeBytes to 0.
 */
package com.torvaren.android.net

data class ReleaseArtifact(
    val url: String,
    val sizeBytes: Long,
    val sha256: String
)
