/*
 * Pairs each endpoint path with its HTTP method as X and X_METHOD constants, so callers build a
 * request from both and must use them together.
 */
package com.torvaren.android.net.generated

object PublicApiPaths {
    /**
     * Paths begin with a slash and hold no host, so a base URL has to be put in front of each one.
     */
    const val GET_SERVICE_STATUS = "/status"
    const val GET_SERVICE_STATUS_METHOD = "GET"

    const val LOGIN = "/auth/login"
    const val LOGIN_METHOD = "POST"

    const val LOGOUT = "/session/logout"
    const val LOGOUT_METHOD = "POST"

    const val LOGOUT_ALL = "/session/logout-all"
    const val LOGOUT_ALL_METHOD = "POST"

    const val GET_SESSION = "/session"
    const val GET_SESSION_METHOD = "GET"

    const val GET_CURRENT_RELEASE = "/release/current"
    const val GET_CURRENT_RELEASE_METHOD = "GET"

    const val GET_PROXY_CREDENTIALS = "/proxy/credentials"
    const val GET_PROXY_CREDENTIALS_METHOD = "GET"

    const val LIST_VPN_SERVERS = "/vpn/servers"
    const val LIST_VPN_SERVERS_METHOD = "GET"

    const val CREATE_VPN_CONNECTION = "/vpn/connection"
    const val CREATE_VPN_CONNECTION_METHOD = "POST"

    /**
     * This is the same path as CREATE_VPN_CONNECTION, so only the method tells deleting a
     * connection apart from creating one.
     */
    const val DELETE_VPN_CONNECTION = "/vpn/connection"
    const val DELETE_VPN_CONNECTION_METHOD = "DELETE"
}
