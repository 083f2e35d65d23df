package com.torvaren.android.update

import com.torvaren.android.net.Release

/**
 * release is null when nothing has been fetched or none is published.
 */
data class UpdateState(
    val requirement: UpdateRequirement,
    val release: Release? = null,
) {
    /** True when the installed build must be updated before connecting. */
    val blocksConnection: Boolean get() = requirement == UpdateRequirement.REQUIRED
}
