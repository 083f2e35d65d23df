package com.torvaren.android.net

import com.torvaren.android.net.generated.ErrorCode
import com.torvaren.android.net.generated.Platform
import org.json.JSONObject

/**
 * Device-session API client. It builds request bodies, parses replies and guarantees that a
 * failed request throws [ApiException].
 */
class ApiClient(
    private val baseUrl: String,
    private val clientVersion: String,
    private val http: HttpClient,
    /** Session token of the current device session, null while signed out. */
    private val tokenProvider: () -> String?,
) {
    /** Signs this device in. */
    fun login(
        username: String,
        password: String,
        deviceKey: String,
        deviceName: String?,
    ): LoginResult {
        val device = JSONObject()
            .put("device_key", deviceKey)
            .put("platform", PLATFORM)
            .put("app_version", clientVersion)
        // A null or blank name is left out of the body instead of being sent as an empty string.
        if (!deviceName.isNullOrBlank()) device.put("display_name", deviceName)

        val body = JSONObject()
            .put("username", username)
            .put("password", password)
            .put("device", device)

        // Sent unauthenticated because no session token exists before sign-in. The authenticated
        // path would throw UNAUTHORIZED here.
        val data = request(method = "POST", path = "/auth/login", body = body, authenticated = false)
        return Parse.loginResult(data!!)
    }

    /** Revokes the current session. */
    fun logout() {
        request(method = "POST", path = "/session/logout")
    }

    /** Revokes all sessions. */
    fun logoutAll() {
        request(method = "POST", path = "/session/logout-all")
    }

    /** The current session snapshot. */
    fun session(): Session = Parse.session(request(method = "GET", path = "/session")!!)

    /** Asks for a tunnel for [publicKey], optionally at [preferredLocationId]. */
    fun createConnection(publicKey: String, preferredLocationId: String? = null): Connection {
        val body = JSONObject().put("public_key", publicKey)
        if (!preferredLocationId.isNullOrBlank()) body.put("preferred_location_id", preferredLocationId)
        val reply = request(method = "POST", path = "/vpn/connection", body = body)
        return Parse.connection(reply!!)
    }

    /** Tears the tunnel down. */
    fun deleteConnection() {
        request(method = "DELETE", path = "/vpn/connection")
    }

    fun servers(): List<Server> {
        // An empty reply yields an empty list instead of an error.
        val reply = request(method = "GET", path = "/vpn/servers") ?: return emptyList()
        return Parse.servers(reply.optJSONArray("servers"))
    }

    /** The current release for this platform — no credential, so it works signed out too. */
    fun currentRelease(): Release =
        Parse.release(request("GET", "/release/current?platform=$PLATFORM", authenticated = false)!!)

    /** The public service status; needs no credential. */
    fun serviceStatus(): ServiceStatus =
        Parse.serviceStatus(request("GET", "/status", authenticated = false)!!)

    /**
     * Sends one JSON request. [authenticated] requests carry the session token as a bearer
     * credential. Returns null for an empty reply.
     */
    private fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        authenticated: Boolean = true,
    ): JSONObject? {
        val headers = linkedMapOf(
            "Accept" to "application/json",
            "X-Client-Version" to clientVersion,
            "X-Client-Platform" to PLATFORM,
        )
        // Content-Type is sent only with a body, so body-less calls such as logout carry none.
        if (body != null) headers["Content-Type"] = "application/json"
        // The token is read before the try below. A missing session therefore surfaces as
        // UNAUTHORIZED instead of being rewrapped as a transport failure.
        if (authenticated) {
            // Without a session the request is reported as an auth failure, not as a malformed one.
            val token = tokenProvider()
                ?: throw ApiException(ErrorCode.UNAUTHORIZED, "no device session, sign in first", 401)
            headers["Authorization"] = "Bearer $token"
        }

        val response = try {
            http.execute(
                HttpRequest(
                    method = method,
                    url = baseUrl.trimEnd('/') + path,
                    headers = headers,
                    body = body?.toString(),
                ),
            )
        } catch (cause: Exception) {
            // Any exception here, not only IOException, becomes SERVICE_UNAVAILABLE with status 0.
            throw ApiException.fromTransport(cause)
        }

        // Redirects and every other non-2xx status fail here, and their body is parsed for the
        // typed error.
        if (response.status !in 200..299) {
            throw ApiException.fromBody(response.status, response.body)
        }
        // An empty reply is success, not a malformed reply.
        if (response.status == 204 || response.body.isBlank()) return null
        return try {
            JSONObject(response.body)
        } catch (cause: Exception) {
            // The exception keeps the successful status, for example 200, together with
            // INTERNAL_ERROR.
            throw ApiException(ErrorCode.INTERNAL_ERROR, "malformed reply", response.status, cause = cause)
        }
    }

    private companion object {
        /**
         * One wire value is shared by the platform header, the login device object and the release
         * query.
         */
        val PLATFORM: String = Platform.ANDROID.wire
    }
}
