// The start command (README): MainActivity under Robolectric against the stand-ins in stubs/, printing the
// texts on screen and saving a PNG of it to target/screen.png.
package io.torvarex.stubs

import android.app.Application
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.torvarex.mobile.MainActivity
import io.torvarex.mobile.account.AccountStore
import io.torvarex.mobile.account.KeystoreSealer
import io.torvarex.mobile.account.PrefsKeyValues
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        StandInKeyStore.install()
        val server = ServerStandIn().start()
        server.addUser("demo", "demo@example.com", "demo-password")
        server.addWorkspace("demo", "ws_demo", "Demo workspace")
        // The app's stored origin setting points at the stand-in.
        val app = ApplicationProvider.getApplicationContext<Application>()
        AccountStore(PrefsKeyValues(app), KeystoreSealer()).saveOrigin(server.origin)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
                .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }
            texts.forEach { println("screen: $it") }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                PixelCopy.request(activity.window, bitmap, { rc ->
                    if (rc == PixelCopy.SUCCESS) {
                        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        println("saved target/screen.png")
                    }
                }, Handler(Looper.getMainLooper()))
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
        server.stop()
    }
}
