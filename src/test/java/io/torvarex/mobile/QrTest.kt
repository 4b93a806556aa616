package io.torvarex.mobile

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import io.torvarex.stubs.StandInKeyStore
import io.torvarex.stubs.StandInFrame
import io.torvarex.stubs.qrFrame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult

@RunWith(RobolectricTestRunner::class)
class QrTest {
    @get:Rule val compose = createEmptyComposeRule()

    // The factory keeps the first test's Application for every AndroidViewModel after it.

    private val code = Pairing("http://127.0.0.1:9", "wf_1", "tok_1").code()

    private fun <A : Activity> request(sc: ActivityScenario<A>): IntentForResult {
        var r: IntentForResult? = null
        waitFor { sc.onActivity { r = shadowOf(it).nextStartedActivityForResult }; r != null }
        return r!!
    }

    // Taps "Use a QR code instead" and hands MainActivity what ScannerActivity returns for [frame].
    private fun scan(sc: ActivityScenario<MainActivity>, frame: StandInFrame) {
        compose.onNodeWithText("Use a QR code instead").performClick()
        val r = request(sc)
        assertEquals(ScannerActivity::class.java.name, r.intent.component?.className)
        val qr = QrFrames.decode(frame)!!
        sc.onActivity { shadowOf(it).receiveResult(r.intent, Activity.RESULT_OK, Intent(r.intent).putExtra(ScannerActivity.EXTRA_QR, qr)) }
    }

    @Test fun scannedCodePairsThePhone() {
        StandInKeyStore.install()
        launchMain().use { sc ->
            scan(sc, qrFrame(code))
            compose.waitForText("Pair with this server?")
            compose.onNodeWithText("127.0.0.1:9").assertExists()
            compose.onNodeWithText("Pair").performClick()
            compose.waitForText("Paired with")
            assertEquals(Pairing.parse(code), Prefs(app).pairing)
        }
    }

    @Test fun otherTextIsNotAPairingCode() {
        StandInKeyStore.install()
        assertNull(QrFrames.decode(StandInFrame(200, 200, ByteArray(200 * 200) { -1 })))
        launchMain().use { sc ->
            scan(sc, qrFrame("https://example.com/torvarex-pair"))
            compose.waitForText("Not a pairing code")
            compose.onNodeWithText("OK").performClick()
            assertNull(Prefs(app).pairing)
        }
    }

    @Test fun deniedCameraShowsSettingsAndEndsWithNoResult() {
        shadowOf(app).denyPermissions(CAMERA)
        ActivityScenario.launchActivityForResult(ScannerActivity::class.java).use { sc ->
            val r = request(sc)
            val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(CAMERA))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PackageManager.PERMISSION_DENIED))
            sc.onActivity { shadowOf(it).receiveResult(r.intent, Activity.RESULT_OK, answer) }
            compose.waitForText("Camera access is off")
            compose.onNodeWithText("Back").performClick()
            assertEquals(Activity.RESULT_CANCELED, sc.result.resultCode)
        }
        shadowOf(app).grantPermissions(CAMERA)
        ActivityScenario.launchActivityForResult(ScannerActivity::class.java).use { sc ->
            compose.onNodeWithText("Cancel").performClick()
            assertEquals(Activity.RESULT_CANCELED, sc.result.resultCode)
            assertNull(sc.result.resultData?.getStringExtra(ScannerActivity.EXTRA_QR))
        }
    }
}
