package io.torvarex.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import io.torvarex.mobile.AppModel
import io.torvarex.mobile.Level
import io.torvarex.mobile.PatchJob
import io.torvarex.mobile.Push

// Patch tab: the installed apps, each opening its facts.
@Composable
fun PatchContent(model: AppModel) {
    Text(
        "Patching sends an app to ${model.pairingHost}, which rebuilds it to trust this phone's certificate. Export the build, uninstall the app, then install the build.",
        style = T.hint(),
    )
    val apps = model.apps
    if (apps == null) {
        // Five placeholder rows. Only the first, idx 0, is drawn wide.
        CfxList(loading = true) { repeat(5) { idx -> SkelRow(wide = idx == 0, 40.dp, 0.5f, 0.7f) } }
    } else {
        CfxList {
            apps.forEach { app ->
                LaunchedEffect(app.pkg) { model.loadFacts(app.pkg) }
                val patched = if (app.pkg in model.patchedApps) " · patched" else ""
                CfxRow(
                    title = app.label,
                    sub = model.facts[app.pkg]?.let { it.stacks + (if (it.shielded) " · shielded" else "") + patched } ?: app.pkg,
                    leading = { AppBadge(app.initials) },
                    onClick = { model.push = Push.App(app.pkg) },
                )
            }
        }
    }
}

// One app: what its APK is made of, and the patch button.
@Composable
fun AppContent(model: AppModel, pkg: String) {
    LaunchedEffect(pkg) { model.loadFacts(pkg) }
    val f = model.facts[pkg]
    if (f == null) {
        // Four bars at 70%, 50%, 80% and 40% of the available width.
        Eyebrow("Reading the app\u2026")
        listOf(0.7f, 0.5f, 0.8f, 0.4f).forEach { w -> Skel(widthFraction = w, 12.dp) }
    } else {
        val found = buildList { if (f.packed) add("packed"); addAll(f.shieldLibs) }.joinToString(", ")
        Facts(
            listOf(
                "Package" to pkg,
                "Size" to "${f.sizeMb} MB",
                "Framework" to f.framework,
                "Stacks" to f.stacks,
                "Native libraries" to f.nativeLibs.size.toString(),
                "Protection" to if (f.shielded) "Shielded: $found" else found.ifEmpty { "None found" },
            ),
            marked = setOf("Package"),
        )
        if (f.flutter) {
            Banner(
                Level.INFO, "This is a Flutter app.",
                "Flutter ships its own TLS stack and ignores Android's certificate settings, so only a patch lets its own API be read.",
            )
        }
        CfxButton("Patch this app", Kind.PRIMARY, full = true) { model.patchApp(pkg) }
    }
}

// The sheet over everything while a patch job runs, and after it ends.
@Composable
fun PatchSheets(m: AppModel, job: PatchJob) {
    Sheet(
        title = { SheetTitle("Patching ${job.label}") },
        // A running job can't be closed.
        onClose = { if (!job.running) m.patch.dismiss() },
        grab = false,
        actions = if (job.done) {
            { CfxButton("Export", Kind.PRIMARY, full = true) { m.exportPatched() } }
        } else null,
    ) {
        when {
            job.running -> Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Spinner()
                Text(job.step, style = T.body())
            }
            job.done -> Text("The patched build is ready. Export it, uninstall the app, then install the build.", style = T.body())
            else -> Banner(Level.DANGER, "Couldn't patch ${job.label}.", job.error.orEmpty())
        }
    }
}
