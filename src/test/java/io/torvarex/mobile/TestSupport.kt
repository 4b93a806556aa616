package io.torvarex.mobile

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.torvarex.mobile.account.AccountStore
import io.torvarex.mobile.account.KeystoreSealer
import io.torvarex.mobile.account.PrefsKeyValues
import io.torvarex.stubs.ServerStandIn
import io.torvarex.stubs.StandInKeyStore
import org.robolectric.Shadows.shadowOf
import java.time.Duration

val app: Application get() = ApplicationProvider.getApplicationContext()

/** The server stand-in with one user and one workspace, and the app's stored origin pointed at it. */
fun standIn(): ServerStandIn {
    StandInKeyStore.install()
    val server = ServerStandIn().start()
    server.addUser("ada", "ada@example.com", "right-password")
    server.addWorkspace("ada", "ws_1", "Ada's workspace")
    AccountStore(PrefsKeyValues(app), KeystoreSealer()).saveOrigin(server.origin)
    return server
}

/** Runs the main looper (and its clock) until [cond] holds. */
fun waitFor(timeoutMs: Long = 15_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}

fun ComposeTestRule.shows(text: String): Boolean =
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitForText(text: String) = waitFor { shows(text) }

/** The AppModel of [s]'s activity. */
fun model(s: ActivityScenario<MainActivity>): AppModel {
    lateinit var m: AppModel
    s.onActivity { m = ViewModelProvider(it)[AppModel::class.java] }
    return m
}

/** Launches MainActivity; AndroidX keeps the first test's Application in a static factory, so AppModel gets this test's. */
fun launchMain(): ActivityScenario<MainActivity> {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    return ActivityScenario.launch(MainActivity::class.java)
}
