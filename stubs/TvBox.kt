// Stand-in for the TV box under Robolectric (the host), loaded for every run by robolectric.properties:
// Android's own HTTP stack (it does PATCH), an H.264 decoder up to 1080p and nothing else, a
// MediaExtractor that reads the real file through media3, and a SurfaceView that gives a Surface.
package stubs

import android.app.Application
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.media3.exoplayer.MediaExtractorCompat
import com.android.okhttp.HttpHandler
import com.android.okhttp.HttpsHandler
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSurfaceView
import java.io.File
import java.net.URL

class TvBox : Application() {
  override fun onCreate() {
    super.onCreate()
    // The factory can be set once per JVM; later runs keep the first one.
    runCatching { URL.setURLStreamHandlerFactory { protocol -> mapOf("http" to HttpHandler(), "https" to HttpsHandler())[protocol] } }
    val levels = listOf(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh)
      .map { CodecProfileLevel().apply { profile = it; level = CodecProfileLevel.AVCLevel42 } }
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(DECODER).setCapabilities(
      MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
        .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC) })
        .setProfileLevels(levels.toTypedArray())
        .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)).build()).build())
    ShadowMediaCodec.addDecoder(DECODER, ShadowMediaCodec.CodecConfig(BUFFER, BUFFER) { input, output -> output.put(input) })
  }

  private companion object {
    const val DECODER = "box.avc.decoder"
    const val BUFFER = 4 * 1024 * 1024
  }
}

@Implements(MediaExtractor::class)
class BoxMediaExtractor {
  private val extractor = MediaExtractorCompat(RuntimeEnvironment.getApplication())

  @Implementation fun setDataSource(path: String) = extractor.setDataSource(Uri.fromFile(File(path)), 0)

  @Implementation fun getTrackCount() = extractor.trackCount

  @Implementation fun getTrackFormat(index: Int): MediaFormat = extractor.getTrackFormat(index)

  @Implementation fun release() = extractor.release()
}

@Implements(SurfaceView::class)
class BoxSurfaceView : ShadowSurfaceView() {
  private val holder = object : FakeSurfaceHolder() {
    private val surface = Surface(SurfaceTexture(false))

    override fun getSurface() = surface

    override fun getSurfaceFrame() = Rect(0, 0, 1920, 1080)
  }

  @Implementation override fun getHolder(): SurfaceHolder = holder
}
