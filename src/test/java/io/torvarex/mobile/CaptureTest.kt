package io.torvarex.mobile

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import io.torvarex.stubs.ServerStandIn
import io.torvarex.stubs.ShadowVpnBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.security.cert.CertificateFactory

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: ServerStandIn
    private lateinit var act: MainActivity
    private val services = mutableListOf<ServiceController<CaptureService>>()

    @Before fun setUp() { server = standIn() }

    @After fun tearDown() {
        services.forEach { it.destroy() }
        ShadowVpnBuilder.reset()
        server.stop()
    }

    /** Signs in and pairs through the model, then opens the Tracer tab. */
    private fun launch(body: (AppModel) -> Unit) = launchMain().use { s ->
        s.onActivity { act = it }
        val m = ViewModelProvider(act)[AppModel::class.java]
        m.siUser = "ada"; m.siPass = "right-password"; m.signIn()
        waitFor { m.wsSel != null }
        m.pairSelected()
        waitFor { m.route == Route.MAIN }
        tap("Tracer")
        body(m)
    }

    /** The gates a person has already passed. */
    private fun consented() {
        Prefs(app).run { disclosed = true; notificationsAsked = true }
        ShadowVpnService.setPrepareResult(null)
    }

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    private fun scrollTap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** The next intent the activity started for a result. */
    private fun asked(): Intent {
        waitFor { shadowOf(act).peekNextStartedActivityForResult() != null }
        return shadowOf(act).nextStartedActivityForResult.intent
    }

    private fun started(): Intent {
        waitFor { shadowOf(app).peekNextStartedService() != null }
        return shadowOf(app).nextStartedService
    }

    private fun serve() = Robolectric.buildService(CaptureService::class.java, started()).create().startCommand(0, 1)
        .also { services += it }

    private fun begin(): ServiceController<CaptureService> {
        scrollTap("Start capture")
        return serve().also { compose.waitForText("requests sent to") }
    }

    private fun end(svc: ServiceController<CaptureService>) {
        scrollTap("Stop capture")
        svc.withIntent(started()).startCommand(0, 2)
        compose.waitForText("Start capture")
    }

    private fun perms(grant: Int) = Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(POST_NOTIFICATIONS))
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(grant))

    /** An IPv4/TCP packet (PSH, ACK) to port 80 carrying a plain-HTTP request, written into the tunnel. */
    private fun send() {
        val h = intArrayOf(0x45, 0, 0, 0, 0, 0, 0, 0, 64, 6, 0, 0, 10, 111, 0, 2, 127, 0, 0, 1,
            0x9c, 0x40, 0, 80, 0, 0, 0, 1, 0, 0, 0, 1, 0x50, 0x18, 0xff, 0xff, 0, 0, 0, 0)
        val b = h.map { it.toByte() }.toByteArray() +
            "GET /path?q=1 HTTP/1.1\r\nHost: example.test\r\nAuthorization: Bearer x\r\n\r\n".toByteArray()
        b[2] = (b.size shr 8).toByte(); b[3] = b.size.toByte()
        FileOutputStream(ShadowVpnBuilder.writeEnd!!.fileDescriptor).write(b)
    }

    @Test fun startWalksTheGatesCapturesAndStops() {
        ShadowVpnService.setPrepareResult(Intent("consent"))
        launch {
            scrollTap("Start capture")
            compose.waitForText("Before the first capture")
            tap("Continue")
            val perm = asked()
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, perm.action)
            shadowOf(act).receiveResult(perm, RESULT_OK, perms(PackageManager.PERMISSION_GRANTED))
            val vpn = asked()
            assertEquals("consent", vpn.action)
            shadowOf(act).receiveResult(vpn, RESULT_OK, null)
            val svc = serve()
            compose.waitForText("0 requests sent to")
            send()
            compose.waitForText("1 request sent to Ada's workspace. Scope: the whole phone.")
            assertTrue(compose.shows("Capturing and sending requests."))
            assertFalse(server.ingested.single().has("headers"))
            scrollTap("GET /path")
            assertTrue(listOf("Host", "example.test", "Path", "/path?q=1").all { compose.shows(it) })
            compose.onNodeWithContentDescription("Close").performClick()
            end(svc)
            assertFalse(CaptureService.running)
            shadowOf(svc.get()).run { assertTrue(isForegroundStopped && notificationShouldRemoved && isStoppedBySelf) }
            assertTrue(compose.shows("Not capturing."))
        }
    }

    @Test fun refusedOrLostStartsDoNotCapture() = launch {
        scrollTap("Start capture")
        compose.onNodeWithContentDescription("Close").performClick()
        assertNull(shadowOf(act).peekNextStartedActivityForResult())
        scrollTap("Start capture")
        tap("Continue")
        // A denied notification still leads on to the VPN consent.
        shadowOf(act).receiveResult(asked(), RESULT_OK, perms(PackageManager.PERMISSION_DENIED))
        shadowOf(act).receiveResult(asked(), RESULT_CANCELED, null)
        compose.waitForText("Capture needs Android's VPN connection.")
        assertNull(shadowOf(app).peekNextStartedService())
        // Consent given, but the service never comes up.
        scrollTap("Start capture")
        shadowOf(act).receiveResult(asked(), RESULT_OK, null)
        started()
        compose.waitForText("The capture didn't start.")
        assertTrue(compose.shows("Start capture"))
    }

    @Test fun serviceKeepsToTheChosenScope() {
        consented()
        for ((pkg, label) in listOf("com.a" to "Alpha", "com.B" to "Beta")) shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        launch { m ->
            val me = app.packageName
            scrollTap("Whole phone"); tap("Only these"); compose.waitForText("Beta")
            compose.onNode(hasSetTextAction()).performTextInput("com.B"); tap("Beta"); tap("Done")
            assertEquals(Scope(Scope.ONLY, listOf("com.B")), m.scope)
            // Reopened, the sheet lists the apps in scope first.
            scrollTap("Only 1 app"); assertEquals(listOf("com.B", "com.a"), m.apps!!.map { it.pkg }); tap("Done")
            listOf(
                Triple(Scope.ONLY, listOf("com.B"), listOf<String>()),
                Triple(Scope.EXCEPT, listOf(), listOf("com.B", me)),
                Triple(Scope.ALL, listOf(), listOf(me)),
            ).forEach { (mode, allowed, disallowed) ->
                m.chooseScopeMode(mode)
                val svc = begin()
                assertEquals(mode, allowed, ShadowVpnBuilder.lastAllowed)
                assertEquals(mode, disallowed, ShadowVpnBuilder.lastDisallowed)
                end(svc)
            }
            // A change during a capture reaches the VPN through a fresh start.
            val svc = begin()
            m.chooseScopeMode(Scope.ONLY)
            svc.withIntent(started()).startCommand(0, 2)
            assertEquals(listOf("com.B"), ShadowVpnBuilder.lastAllowed)
        }
    }

    @Test fun staleTokenIsExplainedAndPairingAgainRestarts() {
        consented()
        launch { m ->
            val svc = begin()
            server.revokeTokens(m.pairing!!.workflowId)
            send()
            compose.waitForText("The server rejected the requests.")
            assertTrue(compose.shows("1 request captured, 0 sent."))
            scrollTap("Pair again")
            // The fresh token reaches the running service through a new start.
            svc.withIntent(started()).startCommand(0, 2)
            send()
            compose.waitForText("Capturing and sending requests.")
            assertEquals(1, server.ingested.size)
            // So does a scanned code.
            server.revokeTokens(m.pairing!!.workflowId)
            m.scanned(server.pairingCode(m.pairing!!.workflowId)); tap("Pair")
            svc.withIntent(started()).startCommand(0, 3)
            send()
            waitFor { server.ingested.size == 2 }
            tap("Tracer"); waitFor { m.phase == Phase.CAPTURING }
            end(svc)
        }
    }

    @Test fun fullRequestsNeedConsentAndCarryHeaders() {
        consented()
        launch { m ->
            scrollTap("Full requests")
            tap("Send full requests")
            val svc = begin()
            send()
            waitFor { server.ingested.isNotEmpty() }
            val ev = server.ingested.single()
            assertTrue(ev.getString("headers").contains("Authorization: Bearer x") && ev.has("body"))
            // Turned off during the capture, they stop at once.
            scrollTap("Full requests")
            svc.withIntent(started()).startCommand(0, 2)
            send()
            waitFor { server.ingested.size == 2 }
            assertFalse(server.ingested[1].has("headers"))
            waitFor { m.phase == Phase.CAPTURING }
            end(svc)
        }
    }

    @Test fun certificateShowsSavesAndResets() {
        consented()
        fun firstLine(): String {
            val pem = File(app.filesDir, "ca.pem").readText()
            val der = CertificateFactory.getInstance("X.509").generateCertificate(pem.byteInputStream()).encoded
            return MessageDigest.getInstance("SHA-256").digest(der).take(8).joinToString("") { "%02X".format(it) }
                .chunked(4).joinToString(" ")
        }
        fun openCert() { tap("Settings"); scrollTap("Certificate") }
        launch {
            end(begin())
            val old = firstLine()
            openCert()
            compose.waitForText(old)
            scrollTap("Save to a file")
            shadowOf(act).receiveResult(asked(), RESULT_CANCELED, null)
            compose.waitForText("Save cancelled.")
            scrollTap("Save to a file")
            val save = asked()
            assertEquals("torvarex-mobile-ca.pem", save.getStringExtra(Intent.EXTRA_TITLE))
            val file = File(app.cacheDir, "saved.pem")
            shadowOf(act).receiveResult(save, RESULT_OK, Intent().setData(Uri.fromFile(file)))
            compose.waitForText("Certificate saved.")
            assertEquals(File(app.filesDir, "ca.pem").readText(), file.readText())
            scrollTap("Reset certificate")
            tap("Reset")
            compose.waitForText("No certificate yet")
            tap("Tracer")
            end(begin())
            openCert()
            compose.waitForText(firstLine())
            assertFalse(compose.shows(old))
        }
    }
}
