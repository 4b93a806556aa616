package io.torvarex.mobile.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import io.torvarex.mobile.AppModel
import io.torvarex.mobile.Overlay
import io.torvarex.mobile.Phase
import io.torvarex.mobile.Push
import io.torvarex.mobile.Route
import io.torvarex.mobile.R

// Routes the active [Route]; exactly one route is composed at a time.
@Composable
fun AppRoot(m: AppModel) {
    // Collected as state so the modal flag and back handling recompose when a job starts or ends.
    val patchJob by m.patch.job.collectAsState()
    // While an overlay or a patch job is up, the screen beneath is hidden from accessibility.
    val modal = m.overlay != null || patchJob != null
    Box(Modifier.fillMaxSize().background(cfx.ground)) {
        // The empty block clears all semantics of the route subtree, so accessibility services
        // cannot reach the screen beneath. The overlays are siblings outside this Box, so they
        // stay reachable.
        Box(Modifier.fillMaxSize().then(if (modal) Modifier.clearAndSetSemantics { } else Modifier)) {
            when (m.route) {
                Route.SIGN_IN -> SignInScreen(m)
                Route.DEVICE -> DeviceScreen(m)
                Route.WORKSPACES -> WorkspacesScreen(m)
                Route.MAIN -> MainScreen(m)
            }
        }
        // The disclosure is drawn above whichever route is showing.
        if (m.overlay == Overlay.Disclosure) Disclosure(m)
        // Later children of the Box draw on top, so overlays cover the route and disclosure, patch
        // sheets cover overlays, and the toast is topmost.
        Overlays(m)
        patchJob?.let { PatchSheets(m, it) }
        m.toast?.let { t ->
            Toast(message = t.text, icon = t.icon, avoidTabs = m.route == Route.MAIN && m.overlay == null)
        }
    }
    // System back is taken while there is an overlay, a patch job, a push, a non-Home tab
    // or a previous step (device, workspaces) to return to.
    BackHandler(
        enabled = m.overlay != null || patchJob != null || m.push != null ||
            m.route == Route.DEVICE ||
            (m.route == Route.WORKSPACES && m.wsBack) ||
            (m.route == Route.MAIN && m.tab != "home"),
    ) { m.back() }
}

@Composable
private fun MainScreen(model: AppModel) {
    // Show Home while patching isn't available, even if the Patch tab is selected.
    val tab = if (model.tab == "patch" && !model.patch.available) "home" else model.tab
    // Keyed on the resolved tab, so the effect also reruns when patch availability flips and the
    // shown tab changes, even if model.tab does not.
    LaunchedEffect(tab) {
        // Warm the apps roster for the tabs that list apps, and refresh the patch
        // states on every tab change.
        if (tab == "patch" || tab == "tracer" || tab == "home") model.loadApps()
        // This runs on every tab change, including node and settings.
        model.refreshPatchStates()
    }
    Column(Modifier.fillMaxSize()) {
        // Pushed sub-views replace the tab header with a title + back arrow;
        // tab roots show the environment chip + actions.
        when (val push = model.push) {
            Push.Certificate -> AppBar("Certificate", { model.push = null })
            is Push.App -> {
                // Title from the cached facts, else the package's label.
                val title = model.facts[push.pkg]?.label ?: model.labelOf(push.pkg)
                AppBar(title, { model.push = null })
            }
            Push.Licences -> AppBar("Open source licences", { model.push = null })
            // Any tab other than the four named shows the Settings header.
            null -> when (tab) {
                "home" -> AppBar(brand = true, trailing = { EnvChip(model) })
                "patch" -> AppBar("Patch a pinned app", trailing = { EnvChip(model) })
                "tracer" -> AppBar(
                    "Tracer",
                    trailing = {
                        EnvChip(model)
                        IconBtn(R.drawable.ic_question, "What capture does to this phone") { model.overlay = Overlay.HowTo }
                    },
                )
                "node" -> AppBar("Node", trailing = { EnvChip(model) })
                else -> AppBar("Settings", trailing = { EnvChip(model) })
            }
        }
        // weight(1f) gives the content all height left between the bar and Tabs, keeping Tabs at
        // the bottom.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (val push = model.push) {
                null -> when (tab) {
                    "home" -> Content("home") { HomeContent(model) }
                    "tracer" -> Content("tracer") { TracerContent(model) }
                    "patch" -> Content("patch") { PatchContent(model) }
                    "node" -> Content("node") { NodeContent() }
                    else -> Content("settings") { SettingsContent(model) }
                }
                Push.Certificate -> Content("certificate") { CertificateContent(model) }
                is Push.App -> Content("app-${push.pkg}") { AppContent(model, push.pkg) }
                Push.Licences -> Content("licences") { LicencesContent(model) }
            }
        }
        // Patch is left out of the bar while unavailable. The resolved tab is passed as selected,
        // so Home is highlighted when a Patch selection falls back.
        Tabs(listOfNotNull(
            TabSpec("home", R.drawable.ic_house, "Home"),
            TabSpec("tracer", R.drawable.ic_broadcast, "Tracer", live = model.phase == Phase.CAPTURING),
            if (model.patch.available) TabSpec("patch", R.drawable.ic_package, "Patch") else null,
            TabSpec("node", R.drawable.ic_hard_drives, "Node", locked = true),
            TabSpec("settings", R.drawable.ic_gear_six, "Settings"),
        ), tab) { model.goTab(it) }
    }
}
