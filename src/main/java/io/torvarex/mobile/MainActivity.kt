package io.torvarex.mobile

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts.CreateDocument
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.activity.viewModels
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import io.torvarex.mobile.ui.Appearance
import io.torvarex.mobile.ui.AppRoot
import io.torvarex.mobile.ui.TorvarexTheme
import io.torvarex.mobile.ui.isDark
import kotlinx.coroutines.launch

/** The Android shell. It owns the platform-only concerns (system-bar styling, the VPN consent
 *  screen, the notification permission, the QR scanner, the Storage Access Framework pickers,
 *  the Custom Tabs browser and the settings intents) and renders everything else through the
 *  shared Compose screens in `ui/`. */
class MainActivity : ComponentActivity() {
    private val model: AppModel by viewModels()

    /**
     * Activity-result launchers are registered as fields because the Activity Result API requires
     * registration before the activity reaches STARTED. Launching any of them needs no extra
     * setup.
     */
    private val vpnConsent = registerForActivityResult(StartActivityForResult()) { res ->
        model.vpnAnswered(res.resultCode == Activity.RESULT_OK)
    }
    private val notificationConsent = registerForActivityResult(RequestPermission()) {
        model.notificationsAnswered()
    }
    private val scan = registerForActivityResult(StartActivityForResult()) { res ->
        if (res.resultCode == Activity.RESULT_OK) res.data?.getStringExtra(ScannerActivity.EXTRA_QR)?.let { model.scanned(it) }
    }
    private val caSave = registerForActivityResult(CreateDocument("application/x-x509-ca-cert")) { uri ->
        if (uri == null) { model.say("Save cancelled.", R.drawable.ic_info); return@registerForActivityResult }
        // The result is true only when a PEM is available, the stream opens and the write
        // completes. A null PEM, a null stream or any thrown exception all report false.
        val ok = model.caPemForSaving()?.let { pem ->
            runCatching { contentResolver.openOutputStream(uri)?.use { it.write(pem.toByteArray()) } != null }.getOrDefault(false)
        } ?: false
        model.certSaved(ok)
    }
    private val apkSave = registerForActivityResult(CreateDocument("application/vnd.android.package-archive")) { uri ->
        if (uri == null) { model.say("Export cancelled.", R.drawable.ic_info); return@registerForActivityResult }
        // A null stream yields "Export failed." and a thrown exception yields its message, so the
        // user always gets some text.
        val msg = runCatching { contentResolver.openOutputStream(uri)?.use { model.patch.export(it) } ?: "Export failed." }
            .getOrElse { "Export failed: ${it.message}" }
        // The icon is picked by message prefix, so any export text not starting with "Exported"
        // shows as a warning.
        model.say(msg, if (msg.startsWith("Exported")) R.drawable.ic_check_circle else R.drawable.ic_warning)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any failure here is ignored and startup continues.
        runCatching { Native.setStorageDir(filesDir.absolutePath) }

        lifecycleScope.launch {
            // Polling and effect collection are cancelled when the activity drops below STARTED
            // and start again on the next start.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // poll the model while the app is in the foreground
                launch { model.poll() }
                // one-shot platform effects raised by the model while foreground
                model.effects.collect { handle(it) }
            }
        }

        setContent {
            val appearance = Appearance.of(model.appearance)
            val dark = isDark(appearance)
            // Switch the transparent system-bar style whenever the theme flips between dark and light.
            LaunchedEffect(dark) {
                val style = if (dark) SystemBarStyle.dark(Color.TRANSPARENT)
                            else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
            }
            TorvarexTheme(appearance) {
                AppRoot(model)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        model.onResumed()
    }

    private fun handle(e: Effect) {
        when (e) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33. Earlier versions answer
            // the model at once so it isn't left waiting.
            Effect.AskNotifications -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                notificationConsent.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            } else {
                model.notificationsAnswered()
            }
            is Effect.AskVpn -> vpnConsent.launch(e.intent)
            Effect.Scan -> scan.launch(Intent(this, ScannerActivity::class.java))
            is Effect.SaveCa -> caSave.launch(e.fileName)
            is Effect.ExportApk -> apkSave.launch(e.fileName)
            is Effect.OpenUrl -> openUrl(e.url)
            Effect.NotificationSettings -> {
                val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                // Falls back to the app-details page when the per-app notification settings screen
                // can't be opened.
                open(intent, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
            }
            Effect.SecuritySettings -> open(
                Intent(Settings.ACTION_SECURITY_SETTINGS),
                Intent(Settings.ACTION_SETTINGS) // generic settings screen as fallback
            )
        }
    }

    /** Opens a URL in a Custom Tab. When no Custom Tabs provider is present it falls back to a
     *  plain view intent, and only when no app can handle that either does it tell the user
     *  "No app on this phone can open …". */
    private fun openUrl(url: String) {
        val uri = Uri.parse(url)
        try {
            CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build()
                .launchUrl(this, uri)
        } catch (_: ActivityNotFoundException) {
            // No Custom Tabs provider — try any app that can view the URL.
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }.onFailure {
                // This runs on any failure of the view intent, not only on a missing handler.
                model.say("No app on this phone can open $url", R.drawable.ic_info)
            }
        }
    }

    private fun open(first: Intent, fallback: Intent) {
        // If the fallback also fails, nothing is opened and the user sees no message.
        try { startActivity(first) } catch (_: ActivityNotFoundException) { runCatching { startActivity(fallback) } }
    }
}
