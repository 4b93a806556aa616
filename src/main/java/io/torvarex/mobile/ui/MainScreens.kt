package io.torvarex.mobile.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import io.torvarex.mobile.AppModel
import io.torvarex.mobile.BuildConfig
import io.torvarex.mobile.Overlay
import io.torvarex.mobile.Push
import io.torvarex.mobile.R
import io.torvarex.mobile.capLine

// Home: where captures go, how the capture is doing, and what to do about it.
@Composable
fun HomeContent(m: AppModel) {
    Eyebrow("Paired with")
    CfxList {
        CfxRow(m.destination, m.pairingHost, leading = { Ic(R.drawable.ic_cloud_arrow_up) })
    }
    Text(capLine(m.phase, m.scope, m.stats, m.destination), style = T.body())
    DiagBanner(m)
    CfxButton("Open the Tracer", Kind.PRIMARY, full = true, leadingIcon = R.drawable.ic_broadcast) { m.goTab("tracer") }
    CfxButton("Open in dashboard", Kind.SECONDARY, full = true, leadingIcon = R.drawable.ic_arrow_square_out) { m.openDashboard() }
}

// The capture's advice, shown on Home and in the Tracer.
@Composable
fun DiagBanner(m: AppModel) {
    m.diag?.let { d ->
        // The button shows only when the advice is something the app can do.
        Banner(d.level, d.title, d.body, d.action?.label) { d.action?.let { m.act(it) } }
    }
}

@Composable
fun SettingsContent(m: AppModel) {
    Eyebrow("Appearance")
    Seg(listOf("phone" to "Phone", "dark" to "Dark", "light" to "Light"), m.appearance) { m.appearance = it }
    Eyebrow("This phone")
    CfxList {
        // Only builds that may change the server open its sheet.
        CfxRow(
            "Server address", m.origin, mono = true,
            leading = { Ic(R.drawable.ic_globe_simple) },
            onClick = if (BuildConfig.ORIGIN_EDITABLE) { { m.overlay = Overlay.Server } } else null,
        )
        CfxRow("Certificate", leading = { Ic(R.drawable.ic_certificate) }, onClick = { m.push = Push.Certificate })
        CfxRow("Notifications", leading = { Ic(R.drawable.ic_bell) }, onClick = { m.notificationSettings() })
        CfxRow("Open source licences", leading = { Ic(R.drawable.ic_scales) }, onClick = { m.push = Push.Licences })
    }
    m.user?.let { u ->
        Eyebrow("Account")
        CfxList {
            CfxRow(u.username, u.email.ifEmpty { null }, leading = { Ic(R.drawable.ic_user) })
        }
        CfxButton("Sign out", Kind.SECONDARY, full = true, leadingIcon = R.drawable.ic_sign_out) { m.overlay = Overlay.SignOut }
    }
    if (m.pairing != null) {
        CfxButton("Unpair this phone", Kind.DANGER, full = true, leadingIcon = R.drawable.ic_link_break) { m.overlay = Overlay.Unpair }
    }
    Text("Torvarex Mobile ${BuildConfig.VERSION_NAME}", style = T.hint())
}

// One row per `Name — Licence` line of res/raw/notices, then the whole file.
@Composable
fun LicencesContent(m: AppModel) {
    val rows = remember {
        m.ctx.resources.openRawResource(R.raw.notices).bufferedReader().use { it.readLines() }
            .map { it.split(" — ") }
            .filter { it.size == 2 }
    }
    Text("Torvarex Mobile is built on these open source projects.", style = T.hint())
    CfxList {
        rows.forEach { (name, licence) ->
            CfxRow(name, licence, onClick = { m.overlay = Overlay.Licence(name, licence) })
        }
        CfxRow("Full notices", onClick = { m.overlay = Overlay.Licence("Full notices", "") })
    }
}

// The Node tab is not built yet.
@Composable
fun NodeContent() {
    Empty(R.drawable.ic_hard_drives, "Coming soon", "This tab is not ready yet.")
}
