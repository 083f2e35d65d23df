/*
 * Drives MainActivity under Robolectric against the test backend. Each action is followed by
 * settle(), so background work and the UI posts it makes have finished before an assertion.
 * Services and consent screens are not run by Robolectric on their own. The helpers replay the
 * recorded intent, either by building VpnTunnelService with it or by feeding a result back to the
 * consent request. The tests cover sign-in errors, session loss, connecting with or without
 * consent, the switches, the portal pause, update download and verification, a server-rejected
 * version, sign-out and the crash report.
 */
package com.torvaren.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.torvaren.android.net.ApiClient
import com.torvaren.android.net.ApiException
import com.torvaren.android.net.UrlHttpClient
import com.torvaren.android.net.generated.ErrorCode
import com.torvaren.android.ui.MainActivity
import com.torvaren.android.vpn.ConnectionState
import com.torvaren.android.vpn.TunnelConfigFactory
import com.torvaren.android.vpn.TunnelState
import com.torvaren.android.vpn.VpnTunnelService
import com.torvaren.android.vpn.WireGuardCryptoKeys
import com.wireguard.config.InetNetwork
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.api.ApiStandIn

class MainActivityTest : Harness() {

    /**
     * setup() drives the activity through onResume, and settle() then waits for the session check
     * and update refresh that showMain started.
     */
    private fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        settle()
    }

    /** Answers the system's VPN consent screen, which the screen opened. */
    private fun Activity.answerConsent(result: Int) {
        // Answers the intent the screen opened with startActivityForResult, so onActivityResult
        // receives its request code together with the given result.
        shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, result, null)
        settle()
    }

    /** Runs the service with the intent the screen last started it with. */
    private fun runStartedService(): String {
        // Robolectric only records startService intents, so this builds the service with the last
        // one and calls onStartCommand itself. It returns the action so the test can check which
        // command the screen sent.
        val intent = shadowOf(app).nextStartedService
        Robolectric.buildService(VpnTunnelService::class.java, intent).create().startCommand(0, 1)
        settle()
        return intent.action!!
    }

    @Test
    fun opensSignInWhenSignedOutAndTheMainScreenWhenSignedIn() {
        assertNotNull(open().findViewById(R.id.username))
        signIn()
        val main = open()
        assertNull(main.findViewById(R.id.username))
        assertEquals(app.getString(R.string.status_disconnected), main.text(R.id.status))
    }

    @Test
    fun signInShowsEachErrorThenOpensTheMainScreen() {
        val screen = open()
        fun attempt(user: String, password: String) {
            screen.findViewById<EditText>(R.id.username).setText(user)
            screen.findViewById<EditText>(R.id.password).setText(password)
            screen.click(R.id.sign_in)
        }

        // An empty password gives INVALID_REQUEST, and a wrong one gives UNAUTHORIZED. A blocked
        // account gives the reason text, which is filled from the server's message.
        attempt(USER, "")
        assertEquals(app.getString(R.string.error_invalid_request), screen.text(R.id.error))
        attempt(USER, "wrong")
        assertEquals(app.getString(R.string.error_unauthorized), screen.text(R.id.error))
        attempt("bob", "hunter22")
        assertEquals(app.getString(R.string.error_user_blocked_reason, "payment overdue"), screen.text(R.id.error))
        assertFalse(container.auth.isSignedIn())
        // The username padded with spaces still signs in.
        attempt(" $USER ", PASSWORD)

        assertTrue(container.auth.isSignedIn())
        assertNotNull(screen.findViewById(R.id.status))
    }

    @Test
    fun theSessionCheckShowsTheLocationAndARevokedSessionSignsOut() {
        signIn()
        // A connection is created first so that the session carries a location, and the screen's
        // session check then shows it.
        container.api.createConnection(WireGuardCryptoKeys().generate().publicKey)
        assertEquals("Frankfurt", open().text(R.id.location))

        // The revoked session makes the next opening's session check call onSessionLost and return
        // to the sign-in form.
        container.api.logoutAll()
        val screen = open()

        assertNotNull(screen.findViewById(R.id.username))
        assertFalse(container.auth.isSignedIn())
    }

    @Test
    fun connectAsksForConsentAndReachesConnected() {
        signIn()
        val screen = open()

        screen.click(R.id.connect)
        // Consent is answered OK, so the screen starts the service with ACTION_CONNECT, and
        // running it brings the tunnel UP.
        screen.answerConsent(Activity.RESULT_OK)
        assertEquals(VpnTunnelService.ACTION_CONNECT, runStartedService())

        assertEquals(app.getString(R.string.status_connected), screen.text(R.id.status))
        assertEquals("Frankfurt", screen.text(R.id.location))
        assertEquals(app.getString(R.string.action_disconnect), screen.text(R.id.connect))
        assertEquals(TunnelState.UP, container.tunnelSession.state())
    }

    @Test
    fun refusedConsentSaysSoAndStartsNothing() {
        signIn()
        val screen = open()

        screen.click(R.id.connect)
        screen.answerConsent(Activity.RESULT_CANCELED)

        assertEquals(app.getString(R.string.vpn_permission_denied), screen.text(R.id.status))
        // A null next service means the refused consent started no service.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun theSwitchesAreKeptAndTheKillSwitchRoutesEverything() {
        signIn()
        val screen = open()

        // Each click flips a switch, and its listener writes the preference. The connection is
        // then made directly, without the service.
        screen.click(R.id.kill_switch)
        screen.click(R.id.auto_connect)
        container.controller.connect()

        assertTrue(container.preferences.killSwitch)
        assertTrue(container.preferences.autoConnect)
        val routes = backendConfig()!!.peers.single().allowedIps
        // With the kill switch on, the peer's allowed IPs equal the full-tunnel routes, compared
        // as a set of parsed networks.
        assertEquals(TunnelConfigFactory.FULL_TUNNEL.map { InetNetwork.parse(it) }.toSet(), routes)
    }

    @Test
    fun aSuspectedPortalOffersThePause() {
        signIn()
        // The flag is set before opening, so showMain already shows the notice.
        container.portalSuspected = true
        val screen = open()

        assertTrue(screen.shown(R.id.portal_notice))
        screen.click(R.id.portal_pause)

        assertEquals(VpnTunnelService.ACTION_PAUSE_FOR_PORTAL, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun anAvailableUpdateIsDownloadedVerifiedAndHandedToTheInstaller() {
        signIn()
        val screen = open()
        // The backend's data offers a newer release, so the notice shows the available text with a
        // download button.
        assertEquals(app.getString(R.string.update_available), screen.text(R.id.update_text))

        screen.click(R.id.update_action)

        // The installer hands off through an ACTION_VIEW intent whose URI uses the app's update
        // authority.
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("com.torvaren.android.updates", install.data!!.authority)
    }

    @Test
    fun aDownloadThatDoesNotMatchItsDigestFails() {
        signIn()
        val screen = open()
        val artifact = File(ApiStandIn.dataFile.parentFile, "vpn-1.1.0.apk")
        // Upper-casing the artifact changes its bytes, so its digest no longer matches the
        // release. The screen then shows update_failed and starts no installer.
        artifact.writeText(artifact.readText().uppercase())

        screen.click(R.id.update_action)

        assertEquals(app.getString(R.string.update_failed), screen.text(R.id.update_text))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aVersionTheServerRejectsMustBeUpdatedBeforeItConnectsAgain() {
        signIn()
        val screen = open()
        // Raising the minimum supported version makes the server reject this build on the next
        // connect.
        standInData { it.getJSONObject("release").put("minimum_supported_version", "1.1.0") }

        screen.click(R.id.connect)
        screen.answerConsent(Activity.RESULT_OK)
        runStartedService()
        assertEquals(ErrorCode.UPGRADE_REQUIRED, container.controller.status().errorCode)
        // The rejection reached onServerError through the status listener, so the notice now says
        // an update is required.
        assertEquals(app.getString(R.string.update_required), screen.text(R.id.update_text))
        container.controller.connect()

        // The second connect ends with this message and leaves the tunnel DOWN.
        assertEquals("the app must be updated before connecting", container.controller.status().errorMessage)
        assertEquals(TunnelState.DOWN, container.tunnelSession.state())
    }

    @Test
    fun signOutTakesTheTunnelDownAndEndsTheSessionOnTheServer() {
        signIn()
        // The token is saved before sign-out so that it can be tried again afterwards.
        val token = container.keyVault.sessionToken()
        container.controller.connect()
        val screen = open()

        screen.click(R.id.sign_out)

        assertNotNull(screen.findViewById(R.id.username))
        assertEquals(ConnectionState.DISCONNECTED, container.controller.status().state)
        assertEquals(TunnelState.DOWN, container.tunnelSession.state())
        // A new client using the old token is refused with SESSION_REVOKED, which shows the
        // session was ended on the server and not only on the device.
        val old = ApiClient("https://api.examplevpn.example/api/v1", "1.0.18", UrlHttpClient()) { token }
        val e = runCatching { old.session() }.exceptionOrNull() as ApiException
        assertEquals(ErrorCode.SESSION_REVOKED, e.code)
    }

    @Test
    fun aCrashIsSavedRedactedAndOfferedOnceOnTheNextOpening() {
        var earlier: Throwable? = null
        // Records whatever handler was installed before app.onCreate(), so the test can check that
        // the app's handler passes the crash on to it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> earlier = e }
        app.onCreate()
        val crash = IllegalStateException("device ${container.deviceIdentity.deviceKey()} failed")
        try {
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null)
        }
        assertSame(crash, earlier)
        val report = File(app.filesDir, "logs/last-crash.txt").readText()
        // The device key in the message is stored masked as *** in the saved report.
        assertTrue(report.contains("device *** failed"))

        // The fresh opening offers the saved report. Dismissing it clears the report, so it is
        // offered only once.
        open()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(app.getString(R.string.crash_title), shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        settle()

        assertNull(app.crashReport.pending())
    }
}
