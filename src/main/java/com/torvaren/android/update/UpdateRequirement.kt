/*
 * Verdict of the update check; only REQUIRED blocks connecting.
 */
package com.torvaren.android.update

enum class UpdateRequirement {
    NONE,
    AVAILABLE,
    REQUIRED,
}
