package io.torvarex.mobile

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import io.torvarex.mobile.apps.Apps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class PatchTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    // The factory keeps the first test's Application for every AndroidViewModel after it.

    private fun apk(name: String, vararg entries: String): String {
        val f = tmp.newFile("$name.apk")
        ZipOutputStream(f.outputStream()).use { z -> entries.forEach { z.putNextEntry(ZipEntry(it)); z.write(1); z.closeEntry() } }
        return f.path
    }

    private fun install(pkg: String, label: String, base: String, vararg splits: String, libDir: File? = null) {
        val ai = ApplicationInfo().apply {
            packageName = pkg; nonLocalizedLabel = label; sourceDir = base; publicSourceDir = base
            splitSourceDirs = arrayOf(*splits).takeIf { it.isNotEmpty() }; nativeLibraryDir = libDir?.path
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ai })
    }

    private fun click(text: String, scroll: Boolean = false) = compose.onNodeWithText(text).run { if (scroll) performScrollTo(); performClick() }

    @Test fun patchesAnAppExportsTheBuildAndWarnsAfterAReset() {
        val server = standIn()
        Prefs(app).pairing = Pairing.parse(server.pairingCode("wf_1"))
        Prefs(app).disclosed = true
        install("com.example.bird", "Bird", apk("bird", "lib/arm64-v8a/libflutter.so", "lib/arm64-v8a/libapp.so"))
        install("com.example.plain", "Plain", apk("plain", "classes.dex"))
        launchMain().use { sc ->
            click("Patch")
            compose.waitForText("Flutter (own TLS), Java/OkHttp")
            compose.onNodeWithText("Plain").assertExists()
            compose.onNodeWithText("Java/OkHttp").assertExists()
            click("Bird")
            compose.waitForText("This is a Flutter app.")
            click("Patch this app", true)
            compose.waitForText("The patched build is ready.")
            click("Export")
            val out = File(tmp.root, "out.apk")
            var req: IntentForResult? = null
            waitFor { sc.onActivity { req = shadowOf(it).nextStartedActivityForResult }; req != null }
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, req!!.intent.action)
            assertEquals("com.example.bird-patched.apk", req!!.intent.getStringExtra(Intent.EXTRA_TITLE))
            sc.onActivity { shadowOf(it).receiveResult(req!!.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out))) }
            compose.waitForText("Exported Bird.")
            ZipFile(out).use { z ->
                val ca = z.getInputStream(z.getEntry("res/raw/torvarex_ca.pem")).reader().readText()
                assertEquals(File(app.filesDir, "ca.pem").readText(), ca)
                assertNotNull(z.getEntry("lib/arm64-v8a/libflutter.so"))
            }
            compose.onNodeWithContentDescription("Close").performClick()
            click("Patch"); compose.waitForText("Java/OkHttp · patched")
            click("Settings"); click("Certificate"); click("Reset certificate", true); click("Reset")
            click("Tracer"); click("Start capture")
            compose.waitForText("Bird trusts an older certificate.")
            click("Cancel")
            // Only an app patched since the reset counts as trusting the current certificate.
            click("Patch"); click("Plain"); click("Patch this app", true); compose.waitForText("The patched build is ready.")
            compose.onNodeWithContentDescription("Close").performClick()
            click("Settings"); click("Certificate"); click("Reset certificate", true)
            compose.waitForText("The app you have patched trusts the current one")
        }
        server.stop()
    }

    @Test fun readsWhatTheApksAreMadeOf() {
        val arm = File(tmp.newFolder("lib", "arm64"), "libx.so").apply { createNewFile() }.parentFile
        install("c.cronet", "cronet", apk("c", "lib/arm64-v8a/libcronet.119.so"))
        install("c.packed", "Packed", apk("p", "lib/armeabi-v7a/libjiagu.so", "classes.dex"), libDir = arm)
        install("c.shield", "Shield", apk("s", "lib/x86_64/libpairipcore.so", "lib/arm64-v8a/libpairipcore.so", "lib/x86_64/libdexprotector.so"), apk("s2", "lib/x86_64/libarxan.so"))
        install("c.rn", "RN", apk("r", "lib/x86_64/libreactnativejni.so", "lib/x86_64/libpairipcore.so", "lib/x86_64/libarxan.so"))
        install("c.plain", "plain", apk("d", "classes.dex"))
        fun read(pkg: String) = Apps.read(app, pkg, pkg)
        with(read("c.cronet")) { assertEquals(listOf("Native", "Cronet, Java/OkHttp"), listOf(framework, stacks)); assertFalse(shielded || flutter) }
        with(read("c.packed")) { assertTrue(packed && shielded) }
        with(read("c.shield")) {
            assertEquals(listOf("libpairipcore.so", "libdexprotector.so", "libarxan.so"), shieldLibs)
            assertTrue(shielded && !packed); assertEquals(3, nativeLibs.size)
        }
        with(read("c.rn")) { assertEquals("React Native", framework); assertFalse(shielded || packed || cronet) }
        with(read("c.plain")) { assertEquals(listOf("Java/Kotlin", "Java/OkHttp"), listOf(framework, stacks)); assertTrue(nativeLibs.isEmpty()) }
        assertEquals(
            listOf("cronet" to "arm64-v8a", "Packed" to "arm64-v8a", "plain" to "no native code", "RN" to "x86_64", "Shield" to "x86_64"),
            Apps.installed(app).map { it.label to it.abi },
        )
    }

    @Test fun failedPatchesSayWhy() {
        val server = standIn()
        val paired = Pairing.parse(server.pairingCode("wf_1"))
        install("c.a", "A", apk("a", "classes.dex"))
        fun run(pkg: String = "c.a", pem: String? = "pem"): String? {
            val patch = Patch(app, { paired }, { pem })
            patch.start(pkg, "A", CoroutineScope(Dispatchers.IO))
            waitFor { patch.job.value?.running == false }
            assertEquals("Nothing to export.", patch.export(java.io.ByteArrayOutputStream()))
            assertFalse(patch.isPatched(pkg))
            return patch.job.value?.error
        }
        assertEquals("There is no certificate yet. Start a capture once, then patch.", run(pem = null))
        assertEquals("The app's files can't be read.", run("c.gone"))
        server.revokeTokens("wf_1")
        assertEquals("Invalid token.", run())
        server.stop()
        assertEquals("Can't reach ${server.origin.removePrefix("http://")}.", run())
    }
}
