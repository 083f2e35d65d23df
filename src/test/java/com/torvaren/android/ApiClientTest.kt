/*
 * Checks ApiClient against the test backend that Harness starts. The tests cover authenticated
 * calls made outside any screen, the mapping of a typed error body into ApiException fields, and
 * how an unreadable body or a transport failure turns into a retryable error with a fixed code.
 */
package com.torvaren.android

import com.torvaren.android.net.ApiClient
import com.torvaren.android.net.ApiException
import com.torvaren.android.net.HttpClient
import com.torvaren.android.net.HttpResponse
import com.torvaren.android.net.generated.ErrorCode
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiClientTest : Harness() {

    /**
     * Returns the ApiException the call throws. A call that returns normally fails the test, and
     * any other exception type propagates.
     */
    private fun failure(call: () -> Unit): ApiException =
        try {
            call()
            throw AssertionError("the call did not fail")
        } catch (e: ApiException) {
            e
        }

    @Test
    fun callsWithoutAScreenReachTheService() {
        signIn()
        val api = container.api

        assertEquals("operational", api.serviceStatus().status)
        assertEquals(listOf("de-fra", "nl-ams"), api.servers().map { it.locationId })
        api.logoutAll()

        // After logoutAll the same token is refused with SESSION_REVOKED, and requiresLogin marks
        // that a fresh sign-in is needed.
        val e = failure { api.session() }
        assertEquals(ErrorCode.SESSION_REVOKED, e.code)
        assertTrue(e.requiresLogin)
    }

    @Test
    fun aTypedErrorBodyKeepsItsCodeMessageAndRequestId() {
        val e = failure { container.api.login(USER, "wrong", "0".repeat(32), null) }

        assertEquals(ErrorCode.UNAUTHORIZED, e.code)
        assertEquals(401, e.status)
        assertEquals("wrong username or password", e.message)
        assertNotNull(e.requestId)
    }

    @Test
    fun aForeignErrorBodyAndATransportFailureBecomeRetryableErrors() {
        // The HttpClient lambda scripts each reply, and the token lambda returns null, so no real
        // server is reached.
        fun client(http: HttpClient) = ApiClient("https://api.examplevpn.example/api/v1", "1.0.18", http) { null }

        // An HTML 502 body has no typed error, so the client falls back to INTERNAL_ERROR with the
        // message "HTTP 502".
        val html = failure { client { HttpResponse(502, "<html>Bad gateway</html>") }.serviceStatus() }
        assertEquals(ErrorCode.INTERNAL_ERROR, html.code)
        assertEquals("HTTP 502", html.message)
        assertTrue(html.retryable)

        // A thrown IOException has no HTTP reply, so the status is 0 and the code is
        // SERVICE_UNAVAILABLE.
        val down = failure { client { throw IOException("connection refused") }.serviceStatus() }
        assertEquals(ErrorCode.SERVICE_UNAVAILABLE, down.code)
        assertEquals(0, down.status)
        assertTrue(down.retryable)
    }
}
