/*
 * Runs one activity that switches between a sign-in layout and a connection layout, and mainShown
 * records which of the two is on screen. Sign-in, the session check, update downloads and sign-out
 * run on the container's background executor and hand their results back through runOnUiThread.
 * Results that can arrive after the layout has changed either check mainShown or tolerate a
 * missing view. While the connection layout is up, one listener on the controller redraws status,
 * location and the connect button. Connect, disconnect and the portal pause are sent to
 * VpnTunnelService as start actions. Any UPGRADE_REQUIRED from the server is passed to the update
 * checker.
 */
package com.torvaren.android.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.torvaren.android.AppContainer
import com.torvaren.android.R
import com.torvaren.android.VpnApplication
import com.torvaren.android.net.ApiException
import com.torvaren.android.net.generated.ErrorCode
import com.torvaren.android.update.UpdateException
import com.torvaren.android.update.UpdateRequirement
import com.torvaren.android.update.UpdateState
import com.torvaren.android.vpn.ConnectionState
import com.torvaren.android.vpn.ConnectionStatus
import com.torvaren.android.vpn.ServiceLifecycle
import com.torvaren.android.vpn.TunnelState
import com.torvaren.android.vpn.VpnTunnelService

/**
 * The one screen: the sign-in form while signed out, the connection screen while signed in.
 * Network and tunnel work runs on [AppContainer.background]; results come back on the UI thread.
 */
class MainActivity : Activity() {

    private val app: VpnApplication get() = application as VpnApplication
    private val container: AppContainer get() = app.container

    /** Whether activity_main is on screen; the status listener is attached only then. */
    private var mainShown = false

    /**
     * Kept as one stored instance so that removeListener in leaveMain receives the same reference
     * that showMain added. The controller may call it off the UI thread, so it posts to the UI
     * thread before touching views.
     */
    private val statusListener: (ConnectionStatus) -> Unit = { status -> runOnUiThread { showStatus(status) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (container.auth.isSignedIn()) {
            showMain()
            if (container.preferences.autoConnect) VpnTunnelService.start(this, VpnTunnelService.ACTION_AUTO_CONNECT)
        } else {
            showLogin()
        }
        // savedInstanceState is null only on a fresh start, so a recreated activity, such as after
        // rotation, does not show the crash dialog again.
        if (savedInstanceState == null) offerCrashReport()
    }

    override fun onResume() {
        super.onResume()
        // The portal flag can change while the activity is paused, so the notice is re-read each
        // time the activity comes back.
        if (mainShown) showPortalNotice()
    }

    override fun onDestroy() {
        // Detaches the status listener before teardown, so the controller stops calling into a
        // destroyed activity.
        leaveMain()
        super.onDestroy()
    }

    private fun showLogin() {
        // Must run before the layout swap, so that late status callbacks stop looking for views
        // that the login layout lacks.
        leaveMain()
        setContentView(R.layout.activity_login)
        val username = findViewById<EditText>(R.id.username)
        val password = findViewById<EditText>(R.id.password)
        val signIn = findViewById<Button>(R.id.sign_in)
        val progress = findViewById<View>(R.id.progress)
        val error = findViewById<TextView>(R.id.error)
        signIn.setOnClickListener {
            // The field values are read here on the UI thread, because the background task must
            // not touch views.
            val user = username.text.toString()
            val secret = password.text.toString()
            error.visibility = View.GONE
            progress.visibility = View.VISIBLE
            signIn.isEnabled = false
            container.background.execute {
                // Every exception is caught, so the UI thread always hides the progress bar and
                // re-enables the button. Only ApiException carries a code; any other exception
                // gets the generic text.
                val failure = try {
                    container.auth.signIn(user, secret)
                    null
                } catch (e: Exception) {
                    e
                }
                runOnUiThread {
                    progress.visibility = View.GONE
                    signIn.isEnabled = true
                    if (failure == null) {
                        showMain()
                    } else {
                        // Runs before the text is set, so a version rejection still reaches the
                        // update checker. mainShown is false here, so no update notice is drawn.
                        onServerError((failure as? ApiException)?.code)
                        error.text = errorText(failure)
                        error.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    private fun showMain() {
        setContentView(R.layout.activity_main)
        mainShown = true
        val preferences = container.preferences
        // isChecked is set before the listener is attached, so loading the saved value does not
        // write it back.
        findViewById<Switch>(R.id.kill_switch).apply {
            isChecked = preferences.killSwitch
            setOnCheckedChangeListener { _, on -> preferences.killSwitch = on }
        }
        findViewById<Switch>(R.id.auto_connect).apply {
            isChecked = preferences.autoConnect
            setOnCheckedChangeListener { _, on -> preferences.autoConnect = on }
        }
        findViewById<Button>(R.id.connect).setOnClickListener {
            // This is the same test the button label uses in showStatus, so the label and the
            // action agree.
            if (ServiceLifecycle.isActive(container.controller.status().state)) {
                VpnTunnelService.start(this, VpnTunnelService.ACTION_DISCONNECT)
            } else {
                // Null when the user has already allowed this app to run a VPN.
                val consent = VpnService.prepare(this)
                // When consent has already been granted, onActivityResult is called directly, so
                // both paths start the service in one place.
                if (consent == null) onActivityResult(REQUEST_VPN, RESULT_OK, null) else startActivityForResult(consent, REQUEST_VPN)
            }
        }
        findViewById<Button>(R.id.portal_pause).setOnClickListener {
            VpnTunnelService.start(this, VpnTunnelService.ACTION_PAUSE_FOR_PORTAL)
        }
        findViewById<Button>(R.id.update_action).setOnClickListener { downloadUpdate() }
        findViewById<Button>(R.id.sign_out).setOnClickListener { signOut() }
        container.controller.addListener(statusListener)
        showPortalNotice()
        showUpdate(container.updateChecker.state())

        // The session is checked first, then the update state is refreshed. A session error other
        // than ApiException ends this task before the update refresh runs.
        container.background.execute {
            try {
                val session = container.auth.refreshSession()
                // The safe call is needed because, by the time this runs, the login layout may
                // have replaced this one and findViewById then returns null.
                runOnUiThread { session.locationName?.let { findViewById<TextView>(R.id.location)?.text = it } }
            } catch (e: ApiException) {
                // A session the server will no longer accept clears the local session and returns
                // to the sign-in form.
                if (e.requiresLogin) {
                    container.auth.onSessionLost()
                    runOnUiThread { showLogin() }
                } else {
                    runOnUiThread { onServerError(e.code) }
                }
            }
            val update = container.updateChecker.refresh()
            // After a switch to sign-in, the result is dropped, because the update views exist
            // only in the connection layout.
            runOnUiThread { if (mainShown) showUpdate(update) }
        }
    }

    private fun leaveMain() {
        if (!mainShown) return
        mainShown = false
        container.controller.removeListener(statusListener)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A consent result that arrives after sign-out is ignored, because the status view exists
        // only in the connection layout.
        if (requestCode != REQUEST_VPN || !mainShown) return
        if (resultCode == RESULT_OK) {
            VpnTunnelService.start(this, VpnTunnelService.ACTION_CONNECT)
        } else {
            findViewById<TextView>(R.id.status).setText(R.string.vpn_permission_denied)
        }
    }

    private fun showStatus(status: ConnectionStatus) {
        if (!mainShown) return
        findViewById<TextView>(R.id.status).text = when (status.state) {
            ConnectionState.DISCONNECTED -> getString(R.string.status_disconnected)
            ConnectionState.CONNECTING -> getString(R.string.status_connecting)
            ConnectionState.CONNECTED -> getString(R.string.status_connected)
            ConnectionState.RECONNECTING -> getString(R.string.status_reconnecting)
            // The server's message is preferred. For example, with no message and code
            // RATE_LIMITED, the text becomes the status_error string, then ": ", then the
            // error_rate_limited string.
            ConnectionState.ERROR ->
                getString(R.string.status_error) + ": " + (status.errorMessage ?: getString(errorText(status.errorCode)))
        }
        // A status without a location leaves the last shown location in place.
        status.locationName?.let { findViewById<TextView>(R.id.location).text = it }
        findViewById<Button>(R.id.connect).setText(
            if (ServiceLifecycle.isActive(status.state)) R.string.action_disconnect else R.string.action_connect,
        )
        showPortalNotice()
        // Every status that carries UPGRADE_REQUIRED marks the version as rejected again. All
        // other codes, and null, are ignored.
        onServerError(status.errorCode)
    }

    private fun showPortalNotice() {
        findViewById<View>(R.id.portal_notice).visibility = if (container.portalSuspected) View.VISIBLE else View.GONE
    }

    private fun showUpdate(state: UpdateState) {
        val notice = findViewById<View>(R.id.update_notice)
        // NONE hides the notice. Otherwise blocksConnection chooses between the required text and
        // the available text.
        if (state.requirement == UpdateRequirement.NONE) {
            notice.visibility = View.GONE
            return
        }
        notice.visibility = View.VISIBLE
        findViewById<TextView>(R.id.update_text).setText(
            if (state.blocksConnection) R.string.update_required else R.string.update_available,
        )
        // Without a known release there is nothing to download.
        findViewById<View>(R.id.update_action).visibility = if (state.release != null) View.VISIBLE else View.GONE
    }

    private fun downloadUpdate() {
        // The button stays disabled while the download runs, so it cannot be started twice. It is
        // enabled again on success and on failure.
        val release = container.updateChecker.state().release ?: return
        val text = findViewById<TextView>(R.id.update_text)
        val action = findViewById<View>(R.id.update_action)
        text.setText(R.string.update_downloading)
        action.isEnabled = false
        container.background.execute {
            val apk = try {
                container.apkDownloader.fetch(release)
            } catch (e: UpdateException) {
                null
            }
            runOnUiThread {
                action.isEnabled = true
                // A null apk means fetch threw UpdateException. Other exceptions are not caught
                // here.
                if (apk == null) text.setText(R.string.update_failed) else container.apkInstaller.install(apk)
            }
        }
    }

    private fun signOut() {
        // The disconnect and the server sign-out both run on the background executor, so neither
        // blocks the UI thread.
        container.background.execute {
            // A live tunnel is taken down while the session can still remove the server's peer.
            if (ServiceLifecycle.isActive(container.controller.status().state) ||
                container.tunnelSession.state() == TunnelState.UP
            ) {
                container.controller.disconnect()
            }
            container.auth.signOut()
            runOnUiThread { showLogin() }
        }
    }

    /** The server refused this app version: believe it and offer the update. */
    private fun onServerError(code: ErrorCode?) {
        if (code != ErrorCode.UPGRADE_REQUIRED) return
        container.updateChecker.onServerRejectedVersion()
        if (mainShown) showUpdate(container.updateChecker.state())
    }

    private fun offerCrashReport() {
        // The report is cleared only by the two buttons. A dialog cancelled with Back leaves the
        // report pending, so it is offered again on the next fresh start.
        val report = app.crashReport.pending() ?: return
        AlertDialog.Builder(this)
            .setTitle(R.string.crash_title)
            .setMessage(report)
            .setPositiveButton(R.string.crash_share) { _, _ ->
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, report)
                startActivity(Intent.createChooser(send, getString(R.string.crash_share)))
                app.crashReport.clear()
            }
            .setNegativeButton(R.string.crash_dismiss) { _, _ -> app.crashReport.clear() }
            .show()
    }

    private fun errorText(e: Exception): String {
        if (e !is ApiException) return getString(R.string.error_generic)
        // The account's block reason comes from the exception message and is inserted into the
        // format string. Other ApiException codes go through the code-to-string table.
        if (e.code == ErrorCode.USER_BLOCKED) return getString(R.string.error_user_blocked_reason, e.message)
        return getString(errorText(e.code))
    }

    /**
     * The else branch covers null and every unlisted code, such as INTERNAL_ERROR, so any failure
     * gets some text.
     */
    private fun errorText(code: ErrorCode?): Int = when (code) {
        ErrorCode.UNAUTHORIZED -> R.string.error_unauthorized
        ErrorCode.SESSION_REVOKED -> R.string.error_session_revoked
        ErrorCode.USER_BLOCKED -> R.string.error_user_blocked
        ErrorCode.RATE_LIMITED -> R.string.error_rate_limited
        ErrorCode.CONFLICT -> R.string.error_conflict
        ErrorCode.UPGRADE_REQUIRED -> R.string.error_upgrade_required
        ErrorCode.SERVICE_UNAVAILABLE -> R.string.error_service_unavailable
        ErrorCode.INVALID_REQUEST -> R.string.error_invalid_request
        else -> R.string.error_generic
    }

    private companion object {
        /**
         * This code only matches the VPN consent result in onActivityResult.
         */
        const val REQUEST_VPN = 1
    }
}
