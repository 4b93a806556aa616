/*
 * Robolectric UI tests that drive MainActivity through Compose and check both what is on screen
 * and the AppModel state behind it (tab, push, overlay, appearance, pairing). Every test goes
 * through launch, which stores a pairing before the activity starts so the shell opens on its
 * paired home screen. Steps use tap and back, which wait for Compose to go idle, so each assertion
 * sees the settled UI. Model reads go through onActivity on the running scenario.
 */
package io.torvarex.mobile

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.WindowCompat
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /**
     * An empty rule starts no activity itself; tests launch MainActivity through launchMain, and
     * the rule finds the Compose content of that activity.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private fun launch(block: (ActivityScenario<MainActivity>) -> Unit) {
        // The pairing must be saved before launch, because the shell reads it at start; waiting
        // for "Paired with" makes sure the home screen is drawn before block runs, and use closes
        // the scenario afterwards.
        Prefs(app).pairing = Pairing("http://127.0.0.1:9", "wf_1", "tok_1")
        launchMain().use { compose.waitForText("Paired with"); block(it) }
    }

    private fun tap(text: String) {
        // Matching on text or content description also reaches icon-only controls. performScrollTo
        // throws when the node has no scrollable parent, so runCatching ignores that failure and
        // the click still happens.
        compose.onNode(hasText(text).or(hasContentDescription(text))).run { runCatching { performScrollTo() }; performClick() }
        compose.waitForIdle()
    }

    private fun back(s: ActivityScenario<MainActivity>) {
        // Back goes through the activity's dispatcher, so the app's own back callbacks handle it
        // as they would on a device.
        s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    private fun lightBars(s: ActivityScenario<MainActivity>): Boolean {
        var light = false
        // onActivity runs the block before it returns, so light holds the controller's value when
        // it is read.
        s.onActivity { light = WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars }
        return light
    }

    @Test
    fun tabsAndPushesOpenAndBackLeaves() {
        // Installs an app labelled "Notes", so the Patch tab has a row to push in the third triple
        // below.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.notes"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.notes"; nonLocalizedLabel = "Notes" }
        })
        launch { s ->
            val m = model(s)
            // Each pair is a tab and text found only on that tab; one back from any tab must
            // return to the "home" tab and hide that text.
            for ((tab, shown) in listOf("Tracer" to "Start capture", "Patch" to "Patching sends an app", "Node" to "Coming soon", "Settings" to "Appearance")) {
                tap(tab); compose.waitForText(shown)
                back(s)
                assertEquals("home", m.tab); assertTrue(compose.shows("Paired with")); assertFalse(compose.shows(shown))
            }
            for ((tab, row, shown) in listOf(
                Triple("Settings", "Certificate", "Save to a file"),
                Triple("Settings", "Open source licences", "built on these open source projects"),
                Triple("Patch", "Notes", "Patch this app"),
            )) {
                // A row opens a pushed screen. The first back pops only the push (push is null and
                // the tab's row shows again); the second back returns home for the next round.
                tap(tab); compose.waitForText(row); tap(row); compose.waitForText(shown)
                back(s)
                assertNull(m.push); assertFalse(compose.shows(shown)); assertTrue(compose.shows(row))
                back(s)
            }
        }
    }

    @Test
    fun appearanceChoiceChangesPaletteAndStays() {
        launch { s ->
            assertTrue(lightBars(s))
            // Before this, the default appearance gives light status bars. Choosing Dark both
            // saves "dark" and switches the bars at once, without a relaunch.
            tap("Settings"); tap("Dark")
            assertEquals("dark", Prefs(app).appearance); assertFalse(lightBars(s))
        }
        // A second launch is a new activity and model, so "dark" here must come from the saved
        // preference.
        launch { s ->
            assertEquals("dark", model(s).appearance); assertFalse(lightBars(s))
            tap("Settings"); tap("Light")
            assertEquals("light", Prefs(app).appearance); assertTrue(lightBars(s))
        }
    }

    @Test
    fun licenceSheetShowsRawText() = launch { s ->
        tap("Settings"); tap("Open source licences"); compose.waitForText("Kotlin"); tap("Kotlin")
        compose.waitForText("SPDX-License-Identifier: Apache-2.0")
        assertEquals(Overlay.Licence("Kotlin", "Apache-2.0"), model(s).overlay)
        tap("Close")
        assertNull(model(s).overlay); assertFalse(compose.shows("SPDX-License-Identifier"))
    }

    @Test
    fun unopenableUrlSaysSo() = launch {
        shadowOf(app).checkActivities(true)
        tap("Open in dashboard")
        compose.waitForText("No app on this phone can open http://127.0.0.1:9/home/workflows/wf_1")
    }

    @Test
    fun everyOverlayOpensAndCloses() = launch { s ->
        val m = model(s)
        // Sets the overlay straight on the model, then closes it with back when close is null,
        // else with the button labelled close; title is the assertion message, so a failure names
        // the overlay.
        fun check(o: Overlay, title: String, body: String, close: String? = null) {
            m.overlay = o
            compose.waitForText(title); assertTrue(body, compose.shows(body))
            if (close == null) back(s) else tap(close)
            assertNull(title, m.overlay); assertFalse(title, compose.shows(title))
        }
        check(Overlay.Disclosure, "Before the first capture", "uses Android's VPN feature")
        // Dismissing the disclosure with back must not record it as accepted.
        assertFalse(Prefs(app).disclosed)
        check(Overlay.HowTo, "What capture does", "A VPN that stays on the phone", "Close")
        check(Overlay.Scope, "Capture scope", "Every app on the phone goes through the Tracer", "Done")
        check(Overlay.FullConsent, "Send full requests?", "Only this switch grants them", "Keep it off")
        // "Keep it off" must leave full capture disabled.
        assertFalse(m.fullCapture)
        check(Overlay.Server, "Server address", "Address of the Torvarex server")
        check(Overlay.Preflight(listOf("Notes")), "These apps won't decrypt", "Notes trusts an older certificate.", "Cancel")
        check(Overlay.PairConfirm(Pairing("https://other.example:8443", "wf", "t")), "Pair with this server?", "other.example:8443", "Cancel")
        // Cancelling the confirmation keeps the pairing from launch, not the offered one.
        assertEquals("http://127.0.0.1:9", m.pairing?.apiUrl)
        check(Overlay.PairInvalid, "Not a pairing code", "isn't a Torvarex pairing code", "OK")
        check(Overlay.ResetCert, "Reset certificate?", "A new certificate is made the next time you capture.", "Cancel")
        check(Overlay.RemoveOldCert, "Remove the old certificate", "trusted credentials in Android's security settings", "Later")
        check(Overlay.SignOut, "Sign out?", "This phone's key is revoked", "Cancel")
        check(Overlay.Unpair, "Unpair this phone?", "forgets this session", "Cancel")
        // Cancelling sign-out and unpair must leave the app on its main route.
        assertEquals(Route.MAIN, m.route)
        // An empty licence id brings up the full notices text instead of a single licence.
        check(Overlay.Licence("Full notices", ""), "Full notices", "DejaVu fonts (Bitstream Vera derived")
    }
}
