/*
 * Converts org.json objects from server responses into the app's network data classes, one
 * function per type. Bigger parsers build on smaller ones: loginResult calls session, which calls
 * user and location, and connection calls server, location, servers and strings. Required keys use
 * get calls, which throw JSONException when the key is missing, so one bad field fails the whole
 * parse. Optional keys fall back to defaults instead. The object keeps no state, so its functions
 * can be called in any order.
 */
package com.torvaren.android.net

import com.torvaren.android.net.generated.ServerStatus
import com.torvaren.android.net.generated.UserStatus
import org.json.JSONArray
import org.json.JSONObject

object Parse {
    /**
     * If parseOrNull returns null for the status text (optString gives an empty string when the
     * key is absent), the user is treated as ACTIVE.
     */
    fun user(json: JSONObject): User =
        User(
            id = json.getString("id"),
            status = UserStatus.parseOrNull(json.optString("status")) ?: UserStatus.ACTIVE,
            blockedReason = json.optStringOrNull("blocked_reason"),
        )

    /**
     * Null input gives null, so session can pass optJSONObject's result straight in when the
     * location key is absent.
     */
    fun location(json: JSONObject?): Location? {
        if (json == null) return null
        // A location without display_name shows its id instead, and a missing country becomes an
        // empty string.
        return Location(
            id = json.getString("id"),
            country = json.optString("country"),
            displayName = json.optString("display_name", json.getString("id")),
        )
    }

    fun session(json: JSONObject): Session =
        Session(
            sessionId = json.getString("session_id"),
            user = user(json.getJSONObject("user")),
            expiresAt = json.optString("expires_at"),
            location = location(json.optJSONObject("location")),
        )

    /**
     * A missing session_token or session object throws, while expires_at becomes an empty string
     * when absent.
     */
    fun loginResult(json: JSONObject): LoginResult =
        LoginResult(
            sessionToken = json.getString("session_token"),
            expiresAt = json.optString("expires_at"),
            session = session(json.getJSONObject("session")),
        )

    /**
     * endpoint and port are required; location_id may be empty, and a status that parseOrNull
     * rejects defaults to ONLINE.
     */
    fun server(json: JSONObject): Server =
        Server(
            id = json.getString("id"),
            locationId = json.optString("location_id"),
            endpoint = json.getString("endpoint"),
            port = json.getInt("port"),
            status = ServerStatus.parseOrNull(json.optString("status")) ?: ServerStatus.ONLINE,
        )

    /**
     * Every element must be a JSON object or getJSONObject throws and the whole list fails; a null
     * array gives an empty list.
     */
    fun servers(array: JSONArray?): List<Server> {
        if (array == null) return emptyList()
        return (0 until array.length()).map { i -> server(array.getJSONObject(i)) }
    }

    fun strings(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        return (0 until array.length()).map { i -> array.getString(i) }
    }

    /**
     * Here location is read with getJSONObject, which throws rather than returning null, so
     * location never sees null and the !! below holds.
     */
    fun connection(json: JSONObject): Connection {
        val iface = json.getJSONObject("interface")
        val peer = json.getJSONObject("peer")
        val server = server(json.getJSONObject("server"))
        val location = location(json.getJSONObject("location"))!!

        // mtu and persistent_keepalive stay null when absent rather than becoming 0, and missing
        // address, dns, allowed_ips or servers arrays give empty lists.
        return Connection(
            server = server,
            location = location,
            wgInterface = WireGuardInterface(
                addresses = strings(iface.optJSONArray("address")),
                dns = strings(iface.optJSONArray("dns")),
                mtu = if (iface.has("mtu")) iface.getInt("mtu") else null,
            ),
            peer = WireGuardPeer(
                publicKey = peer.getString("public_key"),
                endpoint = peer.getString("endpoint"),
                allowedIps = strings(peer.optJSONArray("allowed_ips")),
                persistentKeepalive = if (peer.has("persistent_keepalive")) peer.getInt("persistent_keepalive") else null,
            ),
            servers = servers(json.optJSONArray("servers")),
        )
    }

    /**
     * A missing minimum_supported_version falls back to the release's own version, mandatory
     * defaults to false and size_bytes to 0.
     */
    fun release(json: JSONObject): Release {
        val artifact = json.getJSONObject("artifact")
        return Release(
            platform = json.optString("platform"),
            version = json.getString("version"),
            minimumSupportedVersion =
                json.optString("minimum_supported_version", json.getString("version")),
            mandatory = json.optBoolean("mandatory", false),
            releaseNotesUrl = json.optStringOrNull("release_notes_url"),
            artifact = ReleaseArtifact(
                url = artifact.getString("url"),
                sizeBytes = artifact.optLong("size_bytes"),
                sha256 = artifact.getString("sha256").lowercase(),
            ),
        )
    }

    /**
     * Every key is optional: without them the service reads as operational with new connections
     * allowed.
     */
    fun serviceStatus(json: JSONObject): ServiceStatus =
        ServiceStatus(
            status = json.optString("status", "operational"),
            newConnectionsAllowed = json.optBoolean("new_connections_allowed", true),
            message = json.optStringOrNull("message"),
        )
}
