package io.torvarex.mobile.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import io.torvarex.mobile.AppModel
import io.torvarex.mobile.Overlay
import io.torvarex.mobile.Phase
import io.torvarex.mobile.R
import io.torvarex.mobile.capLine
import io.torvarex.mobile.fingerprintLines
import java.text.DateFormat
import java.util.Date

// Tracer tab: start and stop, what is in scope, and the requests seen so far.
@Composable
fun TracerContent(model: AppModel) {
    Text(capLine(model.phase, model.scope, model.stats, model.destination), style = T.body())
    if (model.phase == Phase.IDLE) {
        CfxButton("Start capture", Kind.PRIMARY, full = true, leadingIcon = R.drawable.ic_play) { model.start() }
    } else {
        CfxButton(
            "Stop capture", Kind.SECONDARY, full = true, busy = model.phase == Phase.STARTING,
            leadingIcon = R.drawable.ic_stop,
        ) { model.stop() }
    }
    DiagBanner(model)
    Eyebrow("Scope")
    CfxList {
        CfxRow(
            title = model.scope.title(),
            sub = model.scope.sub(model::labelOf),
            leading = { Ic(R.drawable.ic_shield_check) },
            onClick = { model.openScope() },
        )
    }
    // Turning it on asks first; turning it off needs no asking.
    Toggle("Full requests", "Send headers and bodies too", model.fullCapture) {
        if (it) model.overlay = Overlay.FullConsent else model.fullCapture = false
    }
    val recent = model.recent
    if (recent.isNotEmpty()) {
        Eyebrow("Recent requests")
        CfxList {
            recent.forEach { r ->
                CfxRow(
                    title = "${r.method} ${r.pathOnly}",
                    sub = r.host,
                    mono = true,
                    // No status means no response arrived.
                    trailing = { Text(r.status?.toString() ?: "\u2014", style = T.mono(12.sp), color = statusColor(r.status)) },
                    onClick = { model.overlay = Overlay.Request(r.key) },
                )
            }
        }
    } else if (model.phase == Phase.CAPTURING) {
        Empty(R.drawable.ic_arrows_down_up, "No requests yet", "Use an app in scope and its requests show up here.")
    }
}

// Certificate push: the phone's CA, and how to get Android to trust it.
@Composable
fun CertificateContent(model: AppModel) {
    val cert = model.cert
    if (cert.exists) {
        Facts(
            listOf(
                "SHA-256" to fingerprintLines(cert.fingerprint.orEmpty()).joinToString("\n"),
                "Made" to DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(cert.madeAt)),
                "Android trusts it" to if (cert.inAndroid) "Yes" else "No",
            ),
            marked = setOf("SHA-256"),
            tone = mapOf("Android trusts it" to if (cert.inAndroid) cfx.ok else cfx.warn),
        )
    } else {
        Empty(R.drawable.ic_certificate, "No certificate yet", "One is made the first time you capture.")
    }
    Text(
        "Apps read HTTPS through this phone only if they trust this certificate. Save it to a file, then install it in security settings under Encryption & credentials › Install a certificate › CA certificate. Firefox trusts it too once \"Use third party CA certificates\" is on in its Secret Settings.",
        style = T.hint(),
    )
    CfxButton("Save to a file", Kind.PRIMARY, full = true, enabled = cert.exists, leadingIcon = R.drawable.ic_download_simple) {
        model.saveCa()
    }
    CfxButton("Open security settings", Kind.SECONDARY, full = true, leadingIcon = R.drawable.ic_gear_six) {
        model.securitySettings()
    }
    CfxButton("Reset certificate", Kind.DANGER, full = true, enabled = cert.exists, leadingIcon = R.drawable.ic_arrow_counter_clockwise) {
        model.overlay = Overlay.ResetCert
    }
}
