/*
 * Keeps the shared controller's connection alive in a foreground service. On creation it
 * subscribes to status changes and starts a network monitor whose events go to the controller on
 * the background executor. Each start command first goes foreground with the current status, then
 * hands the intent's action to the controller on that executor. Each status update redraws the one
 * notification and may stop the service. On destruction it unsubscribes and stops the monitor.
 */
package com.torvaren.android.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.torvaren.android.AppContainer
import com.torvaren.android.R
import com.torvaren.android.VpnApplication
import com.torvaren.android.ui.MainActivity

/**
 * The foreground service that keeps the connection running in the background.
 * It hosts the persistent notification and the network monitor and hands
 * commands to the controller.
 */
class VpnTunnelService : Service() {

    /**
     * This is resolved through the application on every access rather than cached in the service.
     */
    private val container: AppContainer get() = (application as VpnApplication).container
    private var monitor: NetworkMonitor? = null

    /** Whether the current run of the service has ever seen the tunnel up. */
    @Volatile private var wasActive = false

    /**
     * The listener is kept in a field so that `onDestroy` removes the very instance that was
     * added; a fresh lambda would not match and would never be removed.
     */
    private val statusListener: (ConnectionStatus) -> Unit = { status -> onStatus(status) }

    override fun onCreate() {
        super.onCreate()
        // `addListener` calls the listener at once with the current state, so `onStatus` runs here
        // on the calling thread during creation.
        container.controller.addListener(statusListener)

        // Only the connectivity callback reaches the controller; a captive-portal signal is just
        // stored on the container.
        val networkMonitor = NetworkMonitor(
            context = this,
            onNetworkChanged = { reachable ->
                // Off the main thread: the handshake blocks.
                container.background.execute { container.controller.onNetworkChanged(reachable) }
            },
            // A portal signal is only recorded; it never connects or
            // disconnects anything.
            onPortalChanged = { captive -> container.portalSuspected = captive },
        )
        networkMonitor.start()
        monitor = networkMonitor
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Always go foreground first: startForegroundService() promises it.
        startForeground(NOTIFICATION_ID, notification(container.controller.status()))

        // A null intent, `ACTION_AUTO_CONNECT` and any unknown action all take the `else` branch
        // to `connectIfAutomatic`.
        when (intent?.action) {
            ACTION_DISCONNECT -> container.background.execute { container.controller.disconnect() }
            ACTION_PAUSE_FOR_PORTAL -> container.background.execute { container.controller.pauseForPortal() }
            ACTION_CONNECT -> container.background.execute { container.controller.connect() }
            else -> container.background.execute { container.controller.connectIfAutomatic() }
        }
        // The system will not recreate the service by itself after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        container.controller.removeListener(statusListener)
        monitor?.stop()
        monitor = null
        super.onDestroy()
    }

    private fun onStatus(status: ConnectionStatus) {
        // The flag is only ever set here and never cleared, so it stays true for the rest of this
        // service instance.
        if (ServiceLifecycle.isActive(status.state)) wasActive = true
        // Reusing `NOTIFICATION_ID` replaces the foreground notification in place rather than
        // adding a second one.
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification(status))

        // Whether to stop depends on both the reported state and the tunnel's own state.
        if (ServiceLifecycle.shouldStop(status.state, container.tunnelSession.state(), wasActive)) {
            // `STOP_FOREGROUND_REMOVE` also removes the notification before the service stops
            // itself.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun notification(status: ConnectionStatus): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        // The channel is created lazily the first time a notification is built and reused after
        // that.
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW),
            )
        }

        // The `when` covers every connection state, so each status gets its own text.
        val text = when (status.state) {
            ConnectionState.CONNECTED -> getString(R.string.notification_connected)
            ConnectionState.CONNECTING -> getString(R.string.status_connecting)
            ConnectionState.RECONNECTING -> getString(R.string.status_reconnecting)
            ConnectionState.ERROR -> getString(R.string.status_error)
            ConnectionState.DISCONNECTED -> getString(R.string.status_disconnected)
        }

        // The intent only opens `MainActivity`; `FLAG_IMMUTABLE` stops receivers from changing it.
        val openApp = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(openApp)
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "vpn_status"
        private const val NOTIFICATION_ID = 1

        const val ACTION_CONNECT = "com.torvaren.android.CONNECT"
        const val ACTION_DISCONNECT = "com.torvaren.android.DISCONNECT"
        const val ACTION_AUTO_CONNECT = "com.torvaren.android.AUTO_CONNECT"
        const val ACTION_PAUSE_FOR_PORTAL = "com.torvaren.android.PAUSE_FOR_PORTAL"

        /** Starts the service as a foreground service with [action]. */
        fun start(context: Context, action: String) {
            val intent = Intent(context, VpnTunnelService::class.java).setAction(action)
            // `startForegroundService` obliges the service to call `startForeground` soon, which
            // `onStartCommand` does before anything else.
            context.startForegroundService(intent)
        }
    }
}
