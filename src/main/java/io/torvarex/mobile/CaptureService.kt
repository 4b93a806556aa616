package io.torvarex.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import androidx.core.app.ServiceCompat

/** The local VPN that hands the phone's traffic to the capture engine; START starts it, anything else stops it. */
class CaptureService : VpnService() {
    private var teardown: Teardown? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (commandFor(intent?.action)) {
            Command.START -> start()
            Command.STOP -> teardown?.run() ?: stopSelf()
        }
        return START_NOT_STICKY
    }

    private fun start() {
        // A second start (a new token, say) replaces the running capture.
        teardown?.run()
        // Android ends an app whose service, started as a foreground one, stops before this.
        ServiceCompat.startForeground(this, NOTIFICATION, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        val pairing = Prefs(this).pairing ?: return stopSelf()
        val (mode, apps) = ScopePrefs.load(this)
        val scope = Scope(mode, apps.toList())
        val builder = Builder().setSession("Torvarex Mobile").addAddress("10.111.0.2", 32).addRoute("0.0.0.0", 0)
        // An app that is no longer installed is skipped.
        when (scope.effectiveMode) {
            Scope.ONLY -> scope.apps.forEach { runCatching { builder.addAllowedApplication(it) } }
            Scope.EXCEPT -> (scope.apps + packageName).forEach { runCatching { builder.addDisallowedApplication(it) } }
            else -> builder.addDisallowedApplication(packageName)
        }
        val tun = builder.establish() ?: return stopSelf()
        teardown = Teardown(listOf(
            "state" to { running = false },
            "engine" to { Native.stopCapture() },
            "tunnel" to { tun.close() },
            "foreground" to { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE) },
            "service" to { stopSelf() },
        ))
        running = Native.startCapture(tun.fd, pairing.apiUrl, pairing.workflowId, pairing.token, FullCapturePrefs.allowed(this))
        if (!running) teardown?.run()
    }

    private fun notification(): Notification {
        getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel(CHANNEL, "Capture", NotificationManager.IMPORTANCE_LOW))
        val flags = PendingIntent.FLAG_IMMUTABLE
        val open = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), flags)
        val stop = PendingIntent.getService(this, 1, Intent(this, CaptureService::class.java), flags)
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_broadcast)
            .setContentTitle("Capturing traffic")
            .setContentText("Torvarex Mobile is reading the traffic of the apps in scope.")
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Stop", stop).build())
            .build()
    }

    override fun onRevoke() { teardown?.run() }

    override fun onDestroy() {
        teardown?.run()
        super.onDestroy()
    }

    companion object {
        const val START = "io.torvarex.mobile.START"
        private const val CHANNEL = "capture"
        private const val NOTIFICATION = 1

        /** Whether a capture runs, for StartWatch. */
        @Volatile
        var running = false
            private set
    }
}
