package com.torvaren.android.net

import com.torvaren.android.net.generated.UserStatus

/**
 * The account behind a session. blockedReason is set only for a blocked account.
 */
data class User(
    val id: String,
    val status: UserStatus,
    val blockedReason: String?,
)
