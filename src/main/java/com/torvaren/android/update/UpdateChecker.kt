package com.torvaren.android.update

import com.torvaren.android.logging.TechLog
import com.torvaren.android.net.ApiClient
import com.torvaren.android.net.ApiException
import com.torvaren.android.net.Release
import com.torvaren.android.net.generated.ErrorCode

/**
 * Compares the running build to the current published release.
 *
 * If the release cannot be fetched this keeps the last known state.
 */
class UpdateChecker(
    private val api: ApiClient,
    private val currentVersion: String,
    private val log: TechLog,
) {

    /**
     * state may be read and written from different threads; volatile makes each new assignment
     * visible to later readers.
     */
    @Volatile
    private var state: UpdateState = UpdateState(UpdateRequirement.NONE)

    fun state(): UpdateState = state

    fun refresh(): UpdateState {
        val release = try {
            api.currentRelease()
        } catch (e: ApiException) {
            // No release published yet — there is nothing to require.
            if (e.code == ErrorCode.NOT_FOUND) state = UpdateState(UpdateRequirement.NONE)
            log.info(TAG, "release check failed: ${e.code}")
            return state
        } catch (e: Exception) {
            log.error(TAG, "release check failed", e)
            return state
        }

        state = decide(currentVersion, release)
        log.info(TAG, "installed=$currentVersion published=${release.version} verdict=${state.requirement}")
        return state
    }

    /**
     * The server itself refused this version. Believe it even if our own check disagreed.
     */
    fun onServerRejectedVersion() {
        // Keeps whatever release is held, which can be null.
        state = state.copy(requirement = UpdateRequirement.REQUIRED)
    }

    companion object {
        private const val TAG = "UpdateChecker"

        /** Pure decision from the installed version and the published release. */
        fun decide(currentVersion: String, release: Release): UpdateState {
            // The order matters. Current 1.0.0, minimum 1.2.0 and latest 1.5.0 gives REQUIRED.
            // Being level with the latest gives NONE even when mandatory is set.
            val requirement = when {
                // Below the floor: this build is no longer supported.
                SemVer.isOlder(currentVersion, release.minimumSupportedVersion) -> UpdateRequirement.REQUIRED
                // At or above the latest: nothing to do.
                !SemVer.isOlder(currentVersion, release.version) -> UpdateRequirement.NONE
                // Behind the latest but still supported.
                release.mandatory -> UpdateRequirement.REQUIRED
                else -> UpdateRequirement.AVAILABLE
            }
            return UpdateState(requirement, release)
        }
    }
}
