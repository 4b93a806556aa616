/*
 * Shows a camera screen that decodes a QR code and hands its text back to the caller as the
 * activity result. onCreate checks the camera permission, asks for it if missing, and picks one of
 * three Compose screens from the grant and the observable denied flag. Once the camera is granted,
 * the preview view's factory gets the camera provider and binds a preview and a frame analyzer.
 * Each frame is decoded on one background thread, and the first value found is posted to the UI
 * thread, set as the RESULT_OK result under EXTRA_QR, and the activity finishes. After a denial, a
 * screen links to the app's settings, and onResume recreates the activity once access has been
 * granted there.
 */
package io.torvarex.mobile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.common.util.concurrent.ListenableFuture
import io.torvarex.mobile.ui.Appearance
import io.torvarex.mobile.ui.CfxButton
import io.torvarex.mobile.ui.CfxFonts
import io.torvarex.mobile.ui.TorvarexTheme
import io.torvarex.mobile.ui.Ic
import io.torvarex.mobile.ui.IconBtn
import io.torvarex.mobile.ui.Kind
import io.torvarex.mobile.ui.cfx
import java.util.concurrent.Executors

/**
 * Scans a pairing QR code and returns its text to the caller via the activity result under
 * [EXTRA_QR].
 */
class ScannerActivity : ComponentActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge(
      statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
      navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
    )
    // granted is read once and captured as a plain value by setContent, so a later grant does not
    // recompose into ScannerUi; the permission callback and onResume call recreate() so that
    // onCreate runs again with the new value.
    val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
      PackageManager.PERMISSION_GRANTED
    // Launching here is allowed because the launcher is registered in a field initializer, before
    // the activity is started.
    if (!granted) permission.launch(Manifest.permission.CAMERA)
    setContent {
      TorvarexTheme(Appearance.DARK) {
        // While the system dialog is still pending (not granted, not yet denied), the else branch
        // shows a blank dark box.
        when {
          // After a denial the settings screen is shown instead of asking again.
          denied -> DeniedUi()
          granted -> ScannerUi()
          else -> Box(Modifier.fillMaxSize().background(Color(0xFF0C0C0B)))
        }
      }
    }
  }

  /** Restarts once the camera has been granted from system settings. */
  override fun onResume() {
    super.onResume()
    // This runs only after a denial. recreate() builds a new instance, where denied starts false
    // again and granted is now true.
    if (denied && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
      PackageManager.PERMISSION_GRANTED
    ) recreate()
  }

  @Composable
  private fun ScannerUi() {
    Box(Modifier.fillMaxSize().background(Color.Black)) {
      // The camera provider arrives asynchronously, so the view is returned at once and bindCamera
      // runs later on the main executor.
      AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
          val previewView = PreviewView(ctx).apply {
            // TextureView-backed preview.
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
          }
          val cameraProviderFuture = ProcessCameraProvider.getInstance(ctx)
          cameraProviderFuture.addListener(
            { bindCamera(cameraProviderFuture, previewView) },
            ContextCompat.getMainExecutor(ctx)
          )
          previewView
        }
      )
      // The finder is drawn 24dp above the exact center.
      Finder(Modifier.align(Alignment.Center).offset(y = (-24).dp))
      TopBar()
      Column(
        Modifier
          .align(Alignment.BottomCenter)
          .fillMaxWidth()
          .windowInsetsPadding(WindowInsets.navigationBars)
          .padding(start = 28.dp, end = 28.dp, bottom = 36.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(40.dp)
      ) {
        Text(
          "Point the camera at the pairing code in a Web Tracer session on the dashboard.",
          style = TextStyle(
            color = Light,
            fontSize = 15.sp,
            fontFamily = CfxFonts.ui,
            lineHeight = 22.sp
          ),
          textAlign = TextAlign.Center
        )
        CfxButton("Cancel", Kind.GHOST, onClick = { finish() }, full = true, contentColor = Light)
      }
    }
  }

  private fun bindCamera(future: ListenableFuture<ProcessCameraProvider>, view: PreviewView) {
    // get() does not block here because the listener runs only after the future has completed.
    val provider = future.get()
    val preview = Preview.Builder().build().apply { setSurfaceProvider(view.surfaceProvider) }
    // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so each decode works
    // on the newest frame.
    val analysis = ImageAnalysis.Builder()
      .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
      .build()
    analysis.setAnalyzer(analysisExecutor) { imageProxy ->
      // Close on every path: a leaked image stalls the analyzer and freezes the preview.
      val value = runCatching { QrFrames.decode(imageProxy) }.getOrNull()
      imageProxy.close()
      // Several frames can decode before finish() takes effect. The result is handed to the main
      // thread, where onQr's done flag is read and written.
      if (value != null) runOnUiThread { onQr(value) }
    }
    // Use cases bound earlier to the provider are removed first.
    provider.unbindAll()
    // A binding failure, such as no back camera, is swallowed and leaves the preview blank.
    // Binding to this activity's lifecycle stops the camera when the activity stops.
    runCatching { provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis) }
  }

  private fun onQr(value: String) {
    // Only the first value counts. Later frames, with the same code or another, are ignored.
    if (done) return
    done = true
    // putExtra adds the value to the activity's own launching intent and returns it, so the result
    // also carries any extras the caller sent.
    setResult(Activity.RESULT_OK, intent.putExtra(EXTRA_QR, value))
    finish()
  }

  override fun onDestroy() {
    super.onDestroy()
    // shutdown() stops new analysis tasks from being accepted; a frame already being decoded still
    // finishes.
    analysisExecutor.shutdown()
  }

  /**
   * Shown after the camera permission is denied: offers to open the app's settings, or to go
   * back.
   */
  @Composable
  private fun DeniedUi() {
    Box(Modifier.fillMaxSize().background(Color(0xFF0C0C0B))) {
      Column(
        Modifier.fillMaxSize().padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
      ) {
        Ic(R.drawable.ic_camera_slash, size = 40.dp, tint = Light)
        Text(
          "Camera access is off",
          style = TextStyle(
            color = Light,
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = CfxFonts.head,
            lineHeight = 26.sp
          )
        )
        Text(
          "Allow the camera for Torvarex Mobile in Android settings to scan a pairing code. Or sign in and pick a workspace instead.",
          style = TextStyle(
            color = Color(0xFFC8C5BD),
            fontSize = 14.5.sp,
            fontFamily = CfxFonts.ui,
            lineHeight = 21.sp
          ),
          textAlign = TextAlign.Center
        )
        CfxButton("Open Android settings", Kind.PRIMARY, onClick = {
          runCatching {
            // runCatching swallows the exception if no activity can handle the settings intent.
            startActivity(
              Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts("package", packageName, null))
            )
          }
        })
        CfxButton("Back", Kind.TEXT, onClick = { finish() }, contentColor = Light)
      }
      // The top bar comes after the column, so it is drawn on top of it.
      TopBar()
    }
  }

  /** Top strip with a close button and the screen title. */
  @Composable
  private fun TopBar() {
    Row(
      Modifier
        .fillMaxWidth()
        .windowInsetsPadding(WindowInsets.statusBars)
        .padding(start = 4.dp, top = 4.dp, end = 16.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
      IconBtn(R.drawable.ic_x, "Close", onClick = { finish() }, contentColor = Light)
      Text(
        "Scan pairing code",
        style = TextStyle(
          color = Light,
          fontSize = 17.sp,
          fontWeight = FontWeight.SemiBold,
          fontFamily = CfxFonts.head
        )
      )
    }
  }

  /**
   * Having a single thread means frames are decoded one at a time.
   */
  private val analysisExecutor = Executors.newSingleThreadExecutor()
  private var done = false
  /**
   * Because this is Compose state, setting it from the permission callback recomposes into
   * DeniedUi without recreating the activity.
   */
  private var denied by mutableStateOf(false)

  private val permission: ActivityResultLauncher<String> =
    registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
      if (ok) recreate() else denied = true
    }

  companion object {
    const val EXTRA_QR = "qr"
    private val Light = Color(0xFFF2F1EE)
  }
}

/** Four ember corner brackets framing the scan region. */
@Composable
private fun Finder(modifier: Modifier) {
  val ember = cfx.ember
  Canvas(modifier.size(240.dp)) {
    val arm = 34.dp.toPx()
    val stroke = 3.dp.toPx()
    val s = size.width
    // Each line is moved inward by half the stroke width, so the outer edge of the stroke lies on
    // the canvas border and is not clipped. A 3dp stroke gives o = 1.5dp.
    val o = stroke / 2
    // dx and dy are direction signs: +1 draws an arm rightward or downward from the corner point
    // (x, y), and -1 draws it leftward or upward; each arm is 34dp long.
    fun corner(x: Float, y: Float, dx: Float, dy: Float) {
      drawLine(ember, Offset(x, y + o * dy), Offset(x + arm * dx, y + o * dy), stroke)
      drawLine(ember, Offset(x + o * dx, y), Offset(x + o * dx, y + arm * dy), stroke)
    }
    // For example, the top-right call corner(s, 0, -1, 1) draws a horizontal arm at y = 1.5dp from
    // x = s to s - 34dp, and a vertical arm at x = s - 1.5dp from y = 0 to 34dp.
    corner(0f, 0f, 1f, 1f); corner(s, 0f, -1f, 1f)
    corner(0f, s, 1f, -1f); corner(s, s, -1f, -1f)
  }
}
