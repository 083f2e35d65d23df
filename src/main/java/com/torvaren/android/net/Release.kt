/*
 * Holds one parsed release: versions, update flags, notes link and its download artifact.
 */
package com.torvaren.android.net

data class Release(
    val platform: String,
    val version: String,
    val minimumSupportedVersion: String,
    val mandatory: Boolean,
    val releaseNotesUrl: String?,
    val artifact: ReleaseArtifact
)
