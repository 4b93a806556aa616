/*
 * Draws the app's capture disclosure screen and every sheet or dialog the model can raise, using
 * Jetpack Compose. `Overlays` branches on `model.overlay` and draws at most one overlay at a time.
 * Almost every overlay closes by setting `model.overlay` back to null, and its action buttons call
 * into `AppModel` for the real work: accepting scope, consent, pairing, reset, sign out and
 * unpair. `CaptureFacts` and `Disclosure` list what capture does and what leaves the phone,
 * filling in the current destination and host. The licence sheet uses `licenceTexts` to turn a
 * licence string into raw resources, which `readRaw` reads as text.
 */
package io.torvarex.mobile.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.torvarex.mobile.AppModel
import io.torvarex.mobile.Level
import io.torvarex.mobile.Overlay
import io.torvarex.mobile.R
import io.torvarex.mobile.Scope
import io.torvarex.mobile.ago
import io.torvarex.mobile.displayHost

// ── what a capture does and what leaves the phone, one row per fact ──────────
@Composable
fun CaptureFacts(model: AppModel) {
    // Colours come from `cfx` once and are reused for every icon tile below.
    val c = cfx
    // Each fact is a Triple of (drawable resource, title, subtitle). The last fact interpolates
    // `model.destination` and `model.pairingHost`, so it is rebuilt with the current pairing on
    // every recomposition.
    val facts = listOf(
        Triple(
            R.drawable.ic_certificate,
            "A certificate made on this phone",
            "Its private key never leaves the phone.",
        ),
        Triple(
            R.drawable.ic_device_mobile,
            "A VPN that stays on the phone",
            "Android routes traffic through this app. Nothing is tunnelled to a remote server.",
        ),
        Triple(
            R.drawable.ic_lock_key_open,
            "HTTPS decrypted for apps in scope",
            "Each request is read, then sent on to where it was going. Scope starts as the whole phone; narrow it first if you would rather it did not see everything.",
        ),
        Triple(
            R.drawable.ic_cloud_arrow_up,
            "Sent to ${model.destination}",
            "Method, host, path and status of each request, on ${model.pairingHost}. Headers and bodies only if you turn on full requests.",
        ),
    )
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Each Triple is destructured into icon, title and subtitle, giving one row per fact in
        // list order.
        facts.forEach { (icon, title, sub) ->
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                // A fixed 36dp square tile holds a 20dp icon centred inside it, so every row's
                // icon lines up whatever its text length.
                Box(
                    Modifier
                        .size(36.dp)
                        .background(c.surface2)
                        .border(1.dp, c.lineStrong),
                    contentAlignment = Alignment.Center,
                ) { Ic(icon, 20.dp, c.ember) }
                // `weight(1f)` gives the text column the rest of the row's width, so long
                // subtitles wrap instead of squeezing the tile.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    Text(title, style = T.rowTitle().copy(fontWeight = FontWeight.SemiBold))
                    Text(sub, style = T.rowSub())
                }
            }
        }
    }
}

/**
 * Shows the full-screen notice before the first capture, with four facts, an authorisation note
 * and a hint about the Android prompts that follow. Continue calls `acceptDisclosure`. Backing out
 * or closing calls `declineDisclosure`.
 */
@Composable
internal fun Disclosure(model: AppModel) {
    val c = cfx
    // The address comes from the paired server's `apiUrl`. When there is no pairing, it falls back
    // to `model.origin`.
    val api = model.pairing?.apiUrl ?: model.origin
    val secure = api.startsWith("https://")
    // The fourth fact's text is built by the current scope, which is given `model::labelOf` so it
    // can turn package names into app labels.
    val facts = listOf(
        Triple(R.drawable.ic_device_mobile, "A VPN that stays on this phone",
            "Android routes the traffic of apps in scope through this app, which reads each request and sends it on to where it was going. Nothing is tunnelled to a remote VPN server."),
        Triple(R.drawable.ic_lock_key_open, "HTTPS read only where the app allows it",
            "HTTPS is read only for apps that trust the certificate this app made on the phone. Its private key never leaves the phone."),
        Triple(R.drawable.ic_cloud_arrow_up, "Sent to ${model.destination}",
            "For each request, the method, host, path and status are sent${if (secure) " over HTTPS" else ""} to your workspace on ${model.pairingHost}. Headers and bodies are sent only if you turn on full requests."),
        Triple(R.drawable.ic_shield_check, "Apps outside the scope are not touched",
            model.scope.disclosure(model::labelOf)),
    )
    // Backing out or closing declines the disclosure; the dock's button accepts it.
    Solo(
        topBar = { AppBar("Before the first capture", onBack = { model.declineDisclosure() }, closeIcon = true) },
        bottomBar = { Dock { CfxButton("Continue", Kind.PRIMARY, full = true) { model.acceptDisclosure() } } },
    ) {
        // States the purpose of capture before the facts, in the lede style.
        Text(
            "Torvarex Mobile uses Android's VPN feature (VpnService) to capture the traffic of the apps in your capture scope, so you can test apps you own or are authorized to test.",
            style = T.lede(),
        )
        // Uses the same row layout as `CaptureFacts`: a 36dp icon tile, then a weighted title and
        // subtitle column.
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            facts.forEach { (icon, title, sub) ->
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                    Box(
                        Modifier
                            .size(36.dp)
                            .background(c.surface2)
                            .border(1.dp, c.lineStrong),
                        contentAlignment = Alignment.Center,
                    ) { Ic(icon, 20.dp, c.ember) }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                        Text(title, style = T.rowTitle().copy(fontWeight = FontWeight.SemiBold))
                        Text(sub, style = T.rowSub())
                    }
                }
            }
        }
        // The authorisation note sits between the facts and the hint about Android's prompts. The
        // hint leaves out the notification prompt once `prefs.notificationsAsked` is true.
        Authz()
        // The consents Android asks for next.
        Text(
            "Android asks next to allow a VPN connection" +
                (if (model.prefs.notificationsAsked) "." else ", and to show the capture notification."),
            style = T.hint(),
        )
    }
}

// ── every sheet and dialog, chosen by the model's current overlay ─────────────
@Composable
internal fun BoxScope.Overlays(model: AppModel) {
    val c = cfx
    // The context is only used by the licence branch, to read raw resources.
    val ctx = LocalContext.current
    // `model.overlay` is bound to `overlay` so the `is` branches below can read its properties
    // through a smart cast.
    when (val overlay = model.overlay) {
        // Nothing is drawn here for no overlay or for the disclosure. The disclosure has its own
        // full-screen composable above.
        null, Overlay.Disclosure -> Unit

        // The how-to sheet repeats the capture facts and offers a button to the source.
        Overlay.HowTo -> Sheet(
            title = { SheetTitle("What capture does") },
            onClose = { model.overlay = null },
            grab = true,
            actions = {
                CfxButton("View the source", Kind.SECONDARY, full = true, leadingIcon = R.drawable.ic_code) {
                    // The source repository is opened through the model rather than from this
                    // composable.
                    model.openUrl("https://github.com/example/torvarex-toolchain")
                }
            },
        ) {
            // Reuses `CaptureFacts`, so this sheet and the first-run list always show the same
            // four facts.
            CaptureFacts(model)
            Text(
                "If any of that is not what you want, do not start a capture. The source is public, so you can check this against the code.",
                style = T.body(),
            )
        }

        // Done and closing only clear the overlay. Scope changes take effect as they are made,
        // through `chooseScopeMode` and `toggleScopeApp`.
        Overlay.Scope -> Sheet(
            title = { SheetTitle("Capture scope") },
            onClose = { model.overlay = null },
            grab = true,
            actions = {
                CfxButton(
                    "Done",
                    Kind.PRIMARY,
                    full = true,
                    onClick = { model.overlay = null },
                )
            },
        ) {
            // The mode is read once, so the segment control, the hint and the list branch all
            // agree within one composition.
            val mode = model.scopeMode
            // Three options map `Scope` values to labels. The current mode is selected, and
            // picking one calls `chooseScopeMode`.
            Seg(
                listOf(Scope.ALL to "Whole phone", Scope.ONLY to "Only these", Scope.EXCEPT to "All except"),
                mode,
                model::chooseScopeMode,
            )
            Text(
                when (mode) {
                    // The hint follows the mode. Any mode other than ONLY or EXCEPT, including
                    // ALL, falls to the whole-phone text.
                    Scope.ONLY -> "Only the apps you tick go through the Tracer. Everything else works as normal."
                    Scope.EXCEPT -> "Every app goes through the Tracer except the ones you tick. Put apps that pin their certificate here so they keep working."
                    else -> "Every app on the phone goes through the Tracer. Torvarex Mobile itself never does."
                },
                style = T.hint(),
            )

            // With the whole phone in scope there is nothing to tick, so a pinning warning
            // replaces the search box and app list.
            if (mode == Scope.ALL) {
                Text(
                    "Apps that pin their certificate, such as most banking apps, may fail to connect while capture runs. Switch to All except and tick them to keep them working.",
                    style = T.hint(),
                )
            } else {
                // The query is kept on the model, not in `remember`, so this sheet never clears it
                // itself.
                SearchBox(model.scopeQuery, { model.scopeQuery = it }, "Search apps")
                val list = model.apps
                // A null app list means it has not loaded yet. Four skeleton rows are shown, with
                // only the first one wide.
                if (list == null) {
                    CfxList(loading = true) { repeat(4) { SkelRow(wide = it == 0, leading = 40.dp) } }
                } else {
                    // The query is trimmed and lowercased. "  Chrome " matches as "chrome" against
                    // the lowercased label and the lowercased package name.
                    val q = model.scopeQuery.trim().lowercase()
                    // An empty query keeps every app. For example, the query "chr" keeps an app
                    // labelled "Chrome" or one whose package contains "chrome".
                    val shown = list.filter {
                        q.isEmpty() || it.label.lowercase().contains(q) || it.pkg.lowercase().contains(q)
                    }
                    // The empty-state message quotes the query as typed, before it is trimmed and
                    // lowercased.
                    if (shown.isEmpty()) {
                        Empty(
                            R.drawable.ic_magnifying_glass,
                            "No apps match \"${model.scopeQuery}\"",
                            "Search by the app's name or its package name.",
                        )
                    } else {
                        CfxList {
                            // Each row's trailing icon reflects membership in `scopeSet`: a check
                            // in ember if ticked, a plus in muted if not. Tapping the row toggles
                            // that package.
                            shown.forEach { app ->
                                CfxRow(
                                    title = app.label,
                                    mono = false,
                                    sub = "${app.pkg} · ${app.abi}",
                                    leading = { AppBadge(app.initials) },
                                    trailing = {
                                        Ic(
                                            if (app.pkg in model.scopeSet) R.drawable.ic_check
                                            else R.drawable.ic_plus,
                                            16.dp,
                                            if (app.pkg in model.scopeSet) c.ember else c.muted,
                                        )
                                    },
                                    onClick = { model.toggleScopeApp(app.pkg) },
                                )
                            }
                        }
                    }
                }
            }
        }

        // Only the primary button calls `allowFull`. "Keep it off", closing, and the sheet having
        // no grab handle all just clear the overlay.
        Overlay.FullConsent -> Sheet(
            title = { SheetTitle("Send full requests?") },
            onClose = { model.overlay = null },
            grab = false,
            actions = {
                CfxButton("Send full requests", Kind.PRIMARY, full = true, onClick = model::allowFull)
                CfxButton("Keep it off", Kind.GHOST, full = true, onClick = { model.overlay = null })
            },
        ) {
            // The text goes through `marked()`, with the destination wrapped in double asterisks.
            Text(
                "Headers and bodies will go to **${model.destination}** on ${model.pairingHost}, as well as the shape of each request. That includes whatever the apps send: passwords, session tokens, cookies and personal data.".marked(),
                style = T.body(),
            )
            Text(
                "The workspace can ask for full requests. Only this switch grants them, and it stays off until you turn it on here.",
                style = T.body(),
            )
            Authz()
        }

        is Overlay.Request -> {
            // The request is looked up by key among `model.recent`.
            val r = model.recent.firstOrNull { it.key == overlay.key }
            if (r == null) {
                // If the request is no longer in `recent`, the overlay is cleared during
                // composition, so the next composition draws nothing.
                model.overlay = null
            } else {
                Sheet(
                    title = {
                        Text(
                            buildAnnotatedString {
                                // The title shows the method in a 15sp mono span, then a space and
                                // the path without its query.
                                withStyle(SpanStyle(fontFamily = CfxFonts.mono, fontSize = 15.sp)) {
                                    append(r.method)
                                }
                                append(" ")
                                append(r.pathOnly)
                            },
                            style = T.head(),
                        )
                    },
                    onClose = { model.overlay = null },
                    grab = false,
                    actions = {
                        CfxButton("Open in the dashboard", Kind.SECONDARY, full = true, leadingIcon = R.drawable.ic_arrow_square_out) {
                            model.openDashboard()
                        }
                    },
                ) {
                    // The facts keep a fixed order. "Body fields" is only added when the request
                    // had any, and they are joined with ", ".
                    val facts = buildList {
                        add("Host" to r.host)
                        add("Path" to r.path)
                        // A null status means the request got no response, and that text is shown
                        // instead of a code.
                        add("Status" to (r.status?.toString() ?: "No response"))
                        if (r.bodyFields.isNotEmpty()) add("Body fields" to r.bodyFields.joinToString(", "))
                        add("Credential" to if (r.authed) "Carried one. Only that fact is sent." else "None")
                        // The age is in whole seconds, clamped at zero so a timestamp ahead of the
                        // clock never goes negative. For example, `atMs` 90,500 ms ago gives 90.
                        add("When" to ago(((System.currentTimeMillis() - r.atMs) / 1000).coerceAtLeast(0)))
                        // "Sent to" names the destination only when `r.sent` is true.
                        add("Sent to" to if (r.sent) model.destination else "Not sent")
                    }
                    // Host, Path, Status and Body fields are passed as marked, and Status alone
                    // gets a colour from `statusColor`.
                    Facts(facts, marked = setOf("Host", "Path", "Status", "Body fields"), tone = mapOf("Status" to statusColor(r.status)))
                    // The banner follows `model.fullCapture` as it is when the sheet is drawn.
                    if (model.fullCapture) {
                        Banner(Level.INFO, "Headers and bodies were sent too.", "Open it in the dashboard to read them.")
                    } else {
                        Banner(Level.INFO, "This is everything that left the phone.", "Query values, header values and bodies stayed here, because full requests are off.")
                    }
                }
            }
        }

        Overlay.Server -> {
            // Both states are remembered inside this branch, so they are dropped when the overlay
            // changes. Each time the sheet reopens, it starts from `model.origin` with no error.
            var value by remember { mutableStateOf(model.origin) }
            var bad by remember { mutableStateOf(false) }
            // Done only closes the sheet when `changeOrigin` accepts the value. Otherwise `bad` is
            // set, and the sheet stays open with the error shown.
            Sheet(
                title = { SheetTitle("Server address") },
                onClose = { model.overlay = null },
                grab = false,
                actions = {
                    CfxButton(
                        "Done",
                        Kind.PRIMARY,
                        full = true,
                        onClick = {
                            if (model.changeOrigin(value)) model.overlay = null else bad = true
                        },
                    )
                },
            ) {
                // The field's error line is passed only while `bad` is true, and is null
                // otherwise.
                Field(
                    "Address of the Torvarex server",
                    {
                        // Any edit stores the new text and clears `bad`, so the error disappears
                        // as soon as the user types.
                        CfxInput(value, {
                            value = it
                            bad = false
                        }, mono = true, hint = "https://torvarex.example", error = bad)
                    },
                    if (bad) "Use https, or http on a private address." else null,
                )
                // This hint and the next explain which address to use and which builds accept
                // http.
                Text(
                    "The emulator reaches this computer at `http://10.0.2.2:12004`. A phone needs the computer's address on the same network instead.".marked(),
                    style = T.hint(),
                )
                Text(
                    "Only the dev build can change this, and only the dev build accepts http, on a private address.",
                    style = T.hint(),
                )
            }
        }

        is Overlay.Preflight -> CfxDialog(
            title = "These apps won't decrypt",
            onClose = { model.overlay = null },
            actions = {
                CfxButton("Cancel", Kind.TEXT_DIM, onClick = { model.overlay = null })
                CfxButton("Start anyway", Kind.WARN_TEXT, onClick = model::startAnyway)
            },
        ) {
            // Lists one bullet per app in `overlay.apps`, in the order given.
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                overlay.apps.forEach { Text("•  $it trusts an older certificate.") }
            }
            // Exactly one app gives "it" and "it sends". Any other count, including zero, gives
            // "them" and "they send".
            Text(
                "Patch ${if (overlay.apps.size == 1) "it" else "them"} again from the Patch tab, or start anyway and capture only what ${if (overlay.apps.size == 1) "it sends" else "they send"} unencrypted.",
                style = T.hint(),
            )
        }

        is Overlay.PairConfirm -> CfxDialog(
            title = "Pair with this server?",
            onClose = { model.overlay = null },
            actions = {
                CfxButton("Cancel", Kind.TEXT_DIM, onClick = { model.overlay = null })
                CfxButton("Pair", Kind.TEXT) { model.confirmPairing(overlay.pairing) }
            },
        ) {
            // The address is shown through `displayHost`, and Pair confirms the very pairing
            // carried on this overlay.
            Text("Captured traffic from this phone will be sent to:")
            Text(
                displayHost(overlay.pairing.apiUrl),
                style = TextStyle(color = c.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = CfxFonts.mono, lineHeight = 22.sp),
                modifier = Modifier
                    .fillMaxWidth()
                    .background(c.surfaceInput)
                    .border(1.dp, c.line)
                    .padding(12.dp, 10.dp),
            )
            // The note about app builds is only added when `model.patch.available` is true.
            Text(
                "Only continue if you recognise this address." +
                    (if (model.patch.available) " Pairing also lets this server supply the app builds you install from the Patch tab." else ""),
                style = T.hint(),
            )
        }

        // A single OK button only clears the overlay.
        Overlay.PairInvalid -> CfxDialog(
            title = "Not a pairing code",
            onClose = { model.overlay = null },
            actions = {
                CfxButton("OK", Kind.TEXT, onClick = { model.overlay = null })
            },
        ) {
            Text("This QR code isn't a Torvarex pairing code. Make a new one in the dashboard's Web Tracer session and scan that.")
        }

        Overlay.ResetCert -> {
            // The patched count is computed once, when this branch enters composition, and is not
            // recounted while the dialog stays open.
            val patched = remember { model.patch.patchedCount(model.cert.fingerprint) }
            CfxDialog(
                title = "Reset certificate?",
                onClose = { model.overlay = null },
                actions = {
                    CfxButton("Cancel", Kind.TEXT_DIM, onClick = { model.overlay = null })
                    CfxButton(
                        "Reset",
                        Kind.TEXT,
                        contentColor = c.danger,
                        onClick = model::resetCertificate,
                    )
                },
            ) {
                // The note is empty when patching is unavailable or the count is zero. A count of
                // 1 reads singular, and a count of 3 reads "The 3 apps you have patched...".
                val patchNote = if (model.patch.available && patched != 0) {
                    if (patched == 1) " The app you have patched trusts the current one, so it will stop decrypting until you patch it again."
                    else " The $patched apps you have patched trust the current one, so they will stop decrypting until you patch them again."
                } else ""
                Text("A new certificate is made the next time you capture.$patchNote")
                Text("Do this if you think the private key may have been exposed.")
            }
        }

        // "Open settings" hands off to `model.securitySettings`, and Later only clears the
        // overlay.
        Overlay.RemoveOldCert -> CfxDialog(
            title = "Remove the old certificate",
            onClose = { model.overlay = null },
            actions = {
                CfxButton("Later", Kind.TEXT_DIM, onClick = { model.overlay = null })
                CfxButton("Open settings", Kind.TEXT, onClick = model::securitySettings)
            },
        ) {
            Text("The old certificate is still installed in Android. Remove it from the trusted credentials in Android's security settings, under User.")
        }

        // Sign out calls `model.signOut`, and Cancel or closing only clears the overlay.
        Overlay.SignOut -> CfxDialog(
            title = "Sign out?",
            onClose = { model.overlay = null },
            actions = {
                CfxButton("Cancel", Kind.TEXT_DIM, onClick = { model.overlay = null })
                CfxButton("Sign out", Kind.TEXT, contentColor = c.danger, onClick = model::signOut)
            },
        ) {
            Text("This phone's key is revoked and it forgets the workspace. Sign in again to pair it.")
        }

        Overlay.Unpair -> CfxDialog(
            title = "Unpair this phone?",
            onClose = { model.overlay = null },
            actions = {
                CfxButton("Cancel", Kind.TEXT_DIM, onClick = { model.overlay = null })
                CfxButton("Unpair", Kind.TEXT, contentColor = c.danger, onClick = model::unpair)
            },
        ) {
            // The workspace name is shown, in asterisks, only when a workspace exists and
            // `model.fromAccount` is true. Otherwise the text says "this session".
            val ws = model.workspace
            Text(
                ("Capture stops and the phone forgets " +
                    (if (ws != null && model.fromAccount) "**${ws.name}**" else "this session") +
                    ". The session stays in the dashboard. The certificate and patched apps are kept.").marked(),
            )
        }

        is Overlay.Licence -> Sheet(
            title = { SheetTitle(overlay.name) },
            onClose = { model.overlay = null },
            grab = true,
        ) {
            // The licence string itself is shown above the full texts.
            Text(overlay.licence, style = T.rowSub())
            // Keyed on the overlay, so the raw files are read once per licence entry and not on
            // every recomposition.
            val texts = remember(overlay) {
                licenceTexts(overlay.name, overlay.licence).map { (label, res) ->
                    label to readRaw(ctx, res)
                }
            }
            for ((label, text) in texts) {
                // A heading is only drawn when there is more than one text. With a single text, no
                // label is shown.
                if (texts.size > 1) Eyebrow(label)
                LicenceText(text)
            }
        }
    }
}

/** The licence displayed here. */
@Composable
private fun LicenceText(text: String) {
    // Uses 11.5sp mono text on the input surface, in a one-line bordered box, across the full
    // width.
    val c = cfx
    Text(
        text,
        style = TextStyle(color = c.text2, fontSize = 11.5.sp, fontFamily = CfxFonts.mono, lineHeight = 18.sp),
        modifier = Modifier
            .fillMaxWidth()
            .background(c.surfaceInput)
            .border(1.dp, c.line)
            .padding(12.dp),
    )
}

/**
 * The raw files this entry is made of, as (heading, resource). The heading is only
 * written when there is more than one.
 *
 * "Full notices" is the complete file in `res/raw/notices`.
 */
fun licenceTexts(name: String, licence: String): List<Pair<String, Int>> {
    // The "Full notices" entry ignores the licence string and always returns the single notices
    // file.
    if (name == "Full notices") return listOf("Notices" to R.raw.notices)
    // Each match stores its position in the licence string together with its (heading, resource)
    // pair, so the results can be sorted by position.
    val out = mutableListOf<Pair<Int, Pair<String, Int>>>()
    // Records where `key` first appears as a case-sensitive substring. A key that is absent adds
    // nothing.
    fun find(key: String, label: String, res: Int) {
        val i = licence.indexOf(key)
        if (i >= 0) out += i to (label to res)
    }
    // For example, "MIT OR Apache-2.0" puts MIT at 0 and Apache at 7, giving MIT then Apache. A
    // string with no known key gives an empty list, and the sheet then shows only the licence
    // string.
    find("Apache", "Apache License 2.0", R.raw.apache_2_0)
    find("MIT", "MIT", R.raw.mit)
    find("ISC", "ISC", R.raw.isc)
    find("BSD-3", "BSD 3-Clause", R.raw.bsd_3_clause)
    find("CDLA", "CDLA Permissive 2.0", R.raw.cdla_permissive_2_0)
    find("Open Font", "SIL Open Font License 1.1", R.raw.ofl)
    // Sorting by position puts the texts in the same order as the licence string names them.
    return out.sortedBy { it.first }.map { it.second }
}

/**
 * Any failure to open or read the resource yields an empty string instead of an exception, so the
 * sheet still draws.
 */
private fun readRaw(ctx: Context, res: Int): String = runCatching {
    ctx.resources.openRawResource(res).bufferedReader().use { it.readText() }
}.getOrDefault("")
