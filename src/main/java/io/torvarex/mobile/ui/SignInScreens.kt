package io.torvarex.mobile.ui

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import io.torvarex.mobile.AppModel
import io.torvarex.mobile.BuildConfig
import io.torvarex.mobile.DeviceStatus
import io.torvarex.mobile.Level
import io.torvarex.mobile.ListStatus
import io.torvarex.mobile.ListTrouble
import io.torvarex.mobile.R
import io.torvarex.mobile.account.Workspace

// Password sign-in, with the browser and the QR code as the other ways in.
@Composable
fun SignInScreen(m: AppModel) {
    val c = cfx
    Solo(
        topBar = { AppBar(brand = true) },
        bottomBar = {
            Dock {
                CfxButton(if (m.siBusy) "Signing in…" else "Sign in", Kind.PRIMARY, full = true, busy = m.siBusy) { m.signIn() }
                CfxButton("Sign in with browser", Kind.SECONDARY, full = true) { m.browserSignIn() }
                CfxButton("Use a QR code instead", Kind.TEXT, full = true, leadingIcon = R.drawable.ic_qr_code) { m.scan() }
            }
        },
    ) {
        Text("Sign in to Torvarex", style = T.title())
        Text("Then pick the workspace this phone sends its captures to.", style = T.lede())
        Field("Username or email", { SignInEmailField(m) })
        Field("Password", { SignInPasswordField(m, c) })
        m.signInNotice?.let { Banner(it.level, it.title, it.body) }
    }
}

// Browser sign-in: waits while the page is approved, and says how it ended.
@Composable
fun DeviceScreen(m: AppModel) {
    val c = cfx
    val waiting = m.deviceStatus == DeviceStatus.OPENING || m.deviceStatus == DeviceStatus.WAITING
    Solo(
        topBar = { AppBar(onBack = { m.cancelBrowserSignIn() }) },
        bottomBar = {
            Dock {
                if (waiting) {
                    CfxButton("Open the page again", Kind.PRIMARY, full = true, leadingIcon = R.drawable.ic_arrow_square_out) { m.reopenApproval() }
                } else {
                    CfxButton("Start again", Kind.PRIMARY, full = true) { m.browserSignIn() }
                }
                CfxButton("Back", Kind.TEXT, full = true) { m.cancelBrowserSignIn() }
            }
        },
    ) {
        Text("Approve this phone in your browser", style = T.title())
        when (m.deviceStatus) {
            DeviceStatus.OPENING, DeviceStatus.WAITING -> {
                Text("Sign in on the page that opened, then approve this phone there.", style = T.lede())
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    DeviceScreenSpinner(c)
                    Text("Waiting for approval…", style = T.body())
                }
                // No code yet while the sign-in is still being opened.
                if (m.deviceCode.isNotEmpty()) DeviceScreenCodeBox(m, c)
                // Model and release come from the running device.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Eyebrow("It lists this phone as")

                    Facts(
                        rows = listOf(
                            "Device" to Build.MODEL,
                            "System" to "Android ${Build.VERSION.RELEASE}",
                            "App" to "Torvarex Mobile ${BuildConfig.VERSION_NAME}",
                        ),
                    )
                }
            }
            DeviceStatus.DENIED -> Banner(Level.DANGER, "Sign-in was declined.", "Start again to try once more.")
            DeviceStatus.EXPIRED -> Banner(Level.WARN, "The sign-in link expired.", "Start again for a new link.")
            DeviceStatus.ERROR -> m.deviceNotice?.let { Banner(it.level, it.title, it.body) }
        }
    }
}

// The account's workspaces, personal ones first; the dock pairs the selected one.
@Composable
fun WorkspacesScreen(m: AppModel) {
    val c = cfx
    Solo(
        topBar = { AppBar("Pick a workspace", onBack = if (m.wsBack) { { m.back() } } else null) },
        bottomBar = { Dock { WorkspacesDockContent(ready = m.listStatus == ListStatus.READY, m, c) } },
    ) {
        m.user?.let { Text("Signed in as ${it.username}", style = T.hint()) }
        Text("Captures from this phone go to the workspace you pick.", style = T.lede())
        when (m.listStatus) {
            ListStatus.LOADING -> CfxList(loading = true) {
                // Four placeholder rows. Only the first is wide.
                repeat(4) { idx -> SkelRow(wide = idx == 0) }
            }
            ListStatus.READY -> {
                val (personal, orgs) = m.workspaces.partition { it.ownerKind == "personal" }
                if (personal.isNotEmpty()) {
                    Eyebrow("Personal")
                    CfxList { PersonalWorkspaceRows(personal, m) }
                }
                if (orgs.isNotEmpty()) {
                    Eyebrow("Organizations")
                    CfxList { WorkspaceListRows(orgs, m) }
                }
            }
            ListStatus.EMPTY -> {
                Empty(R.drawable.ic_buildings, "No workspaces yet", "Create one in the dashboard, then come back.")
                OpenDashboardButton(m)
            }
            // Each trouble gets the one action that can get past it.
            ListStatus.ERROR -> m.listNotice?.let { n ->
                val (label, go) = when (m.listTrouble) {
                    ListTrouble.UNVERIFIED, ListTrouble.SUSPENDED -> "Open the dashboard" to m::openDashboard
                    ListTrouble.SIGNED_OUT -> "Sign in again" to m::signOut
                    else -> "Try again" to m::loadWorkspaces
                }
                Banner(n.level, n.title, n.body, label) { go() }
            }
        }
        m.pairNotice?.let { Banner(it.level, it.title, it.body) }
    }
}

// One selectable workspace; the selected one carries a check. Every row looks the same, so
// first changes nothing here.
@Composable
fun WsRow(model: AppModel, ws: Workspace, first: Boolean) {
    val c = cfx
    val selected = model.wsSel?.id == ws.id
    CfxRow(
        title = ws.name,
        sub = listOf(ws.ownerKind, ws.role).filter { it.isNotEmpty() }.joinToString(" · ").ifEmpty { null },
        leading = {
            Ic(
                if (selected) R.drawable.ic_check_circle
                else if (ws.ownerKind == "personal") R.drawable.ic_user else R.drawable.ic_buildings,
                20.dp,
                if (selected) c.ember else c.text3,
            )
        },
        trailing = if (ws.isDemo) { { Chip(text = "Sample data") } } else null,
        onClick = { model.wsSel = ws },
    )
}
